/*
 * Holds one order's record as private fields with getters and setters, plus four public fields
 * (orderNumbers, orderIDs, first_point, real_start_time) that can also be read and set directly.
 * An order can be cloned with the copy constructor or sent between Android components as a
 * Parcelable. writeToParcel writes every field in one fixed sequence, and the Parcel constructor,
 * reached through CREATOR, reads them back in that same sequence. A field added to the class needs
 * a write and a read at the same position in both methods, or every later value lands in the wrong
 * field.
 */
package com.galnenor.iot.lilly.data_module;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class ModuleOrder implements Parcelable {
    private String order_id;
    private int profile_id;
    private int operate;
    private int commit_state;
    private String mac;
    private String number;
    private String traynumber;
    private Date start_time;
    private Date end_time;
    private float high_temp;
    private float low_temp;
    private float highest_temp;
    private float lowest_temp;
    /**
     * Starts at -10000 rather than 0, so an order that never calls setConn_temp keeps -10000
     * through toString, copying and parceling.
     */
    private float conn_temp=-10000;
    private String good_type;
    private String client_id;
    private String contact_id;
    private String contact_number;
    private String company_address;
    private String model_num;
    private float battery_level;
    private String software_ver;
    private float record_interval;
    private int delayed;
    private int status;
    private int dataSize;
    private boolean is_abnormal;
    private int reset_start_times;
    private String send_coordinate;
    private String receive_coordinate;
    private int version;
    private String content;
    /**
     * orderNumbers and orderIDs are public and start as null. writeToParcel and the Parcel
     * constructor treat null and a zero-length array alike, so an empty array comes back as null
     * after a round trip.
     */
    public String[] orderNumbers=null;
    public String[] orderIDs = null;
    /**
     * Starts at -200 rather than 0 and, like conn_temp, keeps that value through copying and
     * parceling until it is set.
     */
    public float first_point=-200;
    /**
     * Kept and parceled separately from start_time; toString shows only start_time.
     */
    public Date real_start_time;

    /**
     * Truncates the stored float toward zero rather than rounding, so 87.9 gives 87 and -0.5 gives
     * 0. setBattery_level accepts the full float, and toString and writeToParcel use the
     * untruncated value.
     */
    public int getBattery_level() {
        return (int)battery_level;
    }

    public String getClient_id() {
        return client_id;
    }

    public int getCommit_state() {
        return commit_state;
    }

    public String getCompany_address() {
        return company_address;
    }

    public float getConn_temp() {
        return conn_temp;
    }

    public String getContact_id() {
        return contact_id;
    }

    public String getContact_number() {
        return contact_number;
    }

    public String getContent() {
        return content;
    }

    public int getDataSize() {
        return dataSize;
    }

    public int getDelayed() {
        return delayed;
    }

    public Date getEnd_time() {
        return end_time;
    }

    public float getFirst_point() {
        return first_point;
    }

    public String getGood_type() {
        return good_type;
    }

    public float getHigh_temp() {
        return high_temp;
    }

    public float getHighest_temp() {
        return highest_temp;
    }

    public float getLow_temp() {
        return low_temp;
    }

    public float getLowest_temp() {
        return lowest_temp;
    }

    public String getMac() {
        return mac;
    }

    public String getModel_num() {
        return model_num;
    }

    public String getNumber() {
        return number;
    }

    public int getOperate() {
        return operate;
    }

    public String[] getOrderIDs() {
        return orderIDs;
    }

    public String[] getOrderNumbers() {
        return orderNumbers;
    }

    public String getOrder_id() {
        return order_id;
    }

    public int getProfile_id() {
        return profile_id;
    }

    public Date getReal_start_time() {
        return real_start_time;
    }

    public String getReceive_coordinate() {
        return receive_coordinate;
    }

    public float getRecord_interval() {
        return record_interval;
    }

    public int getReset_start_times() {
        return reset_start_times;
    }

    public String getSend_coordinate() {
        return send_coordinate;
    }

    public String getSoftware_ver() {
        return software_ver;
    }

    public Date getStart_time() {
        return start_time;
    }

    public int getStatus() {
        return status;
    }

    public String getTraynumber() {
        return traynumber;
    }

    public int getVersion() {
        return version;
    }

    public boolean is_abnormal() {
        return is_abnormal;
    }

    public void setBattery_level(float battery_level) {
        this.battery_level = battery_level;
    }

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    public void setCommit_state(int commit_state) {
        this.commit_state = commit_state;
    }

    public void setCompany_address(String company_address) {
        this.company_address = company_address;
    }

    public void setConn_temp(float conn_temp) {
        this.conn_temp = conn_temp;
    }

    public void setContact_id(String contact_id) {
        this.contact_id = contact_id;
    }

    public void setContact_number(String contact_number) {
        this.contact_number = contact_number;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDataSize(int dataSize) {
        this.dataSize = dataSize;
    }

    public void setDelayed(int delayed) {
        this.delayed = delayed;
    }

    public void setEnd_time(Date end_time) {
        this.end_time = end_time;
    }

    public void setFirst_point(float first_point) {
        this.first_point = first_point;
    }

    public void setGood_type(String good_type) {
        this.good_type = good_type;
    }

    public void setHigh_temp(float high_temp) {
        this.high_temp = high_temp;
    }

    public void setHighest_temp(float highest_temp) {
        this.highest_temp = highest_temp;
    }

    public void setIs_abnormal(boolean is_abnormal) {
        this.is_abnormal = is_abnormal;
    }

    public void setLow_temp(float low_temp) {
        this.low_temp = low_temp;
    }

    public void setLowest_temp(float lowest_temp) {
        this.lowest_temp = lowest_temp;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setModel_num(String model_num) {
        this.model_num = model_num;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setOperate(int operate) {
        this.operate = operate;
    }

    /**
     * Keeps the caller's array itself, so later changes to its elements show in this order and in
     * any copy made from it.
     */
    public void setOrderIDs(String[] orderIDs) {
        this.orderIDs = orderIDs;
    }

    public void setOrderNumbers(String[] orderNumbers) {
        this.orderNumbers = orderNumbers;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public void setProfile_id(int profile_id) {
        this.profile_id = profile_id;
    }

    public void setReal_start_time(Date real_start_time) {
        this.real_start_time = real_start_time;
    }

    public void setReceive_coordinate(String receive_coordinate) {
        this.receive_coordinate = receive_coordinate;
    }

    public void setRecord_interval(float record_interval) {
        this.record_interval = record_interval;
    }

    public void setReset_start_times(int reset_start_times) {
        this.reset_start_times = reset_start_times;
    }

    public void setSend_coordinate(String send_coordinate) {
        this.send_coordinate = send_coordinate;
    }

    public void setSoftware_ver(String software_ver) {
        this.software_ver = software_ver;
    }

    public void setStart_time(Date start_time) {
        this.start_time = start_time;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTraynumber(String traynumber) {
        this.traynumber = traynumber;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // Lists the private fields only; orderNumbers, orderIDs, first_point and real_start_time
        // do not appear. version is wrapped in quotes although it is an int, so a version of 3
        // prints as version='3'.
        return "ModuleOrder{" +
                "order_id=" + order_id +
                ", profile_id=" + profile_id +
                ", start_time=" + start_time +
                ", end_time=" + end_time +
                ", operate=" + operate +
                ", commit_state=" + commit_state +
                ", mac='" + mac + '\'' +
                ", number='" + number + '\'' +
                ", traynumber='" + traynumber + '\'' +
                ", high_temp=" + high_temp +
                ", low_temp=" + low_temp +
                ", highest_temp=" + highest_temp +
                ", lowest_temp=" + lowest_temp +
                ", conn_temp=" + conn_temp +
                ", good_type='" + good_type + '\'' +
                ", client_id='" + client_id + '\'' +
                ", contact_id='" + contact_id + '\'' +
                ", contact_number='" + contact_number + '\'' +
                ", company_address='" + company_address + '\'' +
                ", model_num='" + model_num + '\'' +
                ", software_ver='" + software_ver + '\'' +
                ", battery_level=" + battery_level +
                ", record_interval=" + record_interval +
                ", delayed=" + delayed +
                ", status=" + status +
                ", dataSize=" + dataSize +
                ", is_abnormal=" + is_abnormal +
                ", reset_start_times=" + reset_start_times +
                ", send_coordinate='" + send_coordinate + '\'' +
                ", receive_coordinate='" + receive_coordinate + '\'' +
                ", version='" + version + '\'' +
                ", content='" + content + '\'' +
                '}';
    }

    /**
     * Leaves every field at its Java default except conn_temp (-10000) and first_point (-200), so
     * Strings, Dates and arrays start null and numbers start at 0.
     */
    public ModuleOrder() {
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the parcel format. The Parcel constructor reads the same types
        // in the same sequence, and a Parcel carries no field names to recover from a mismatch.
        dest.writeString(this.order_id);
        dest.writeInt(this.profile_id);
        dest.writeInt(this.operate);
        dest.writeInt(this.commit_state);
        dest.writeString(this.mac);
        dest.writeString(this.number);
        dest.writeString(this.traynumber);
        // Dates go through Java serialization; a null Date is written as null and read back as
        // null.
        dest.writeSerializable(this.start_time);
        dest.writeSerializable(this.end_time);
        dest.writeFloat(this.high_temp);
        dest.writeFloat(this.low_temp);
        dest.writeFloat(this.highest_temp);
        dest.writeFloat(this.lowest_temp);
        dest.writeFloat(this.conn_temp);
        dest.writeString(this.good_type);
        dest.writeString(this.client_id);
        dest.writeString(this.contact_id);
        dest.writeString(this.contact_number);
        dest.writeString(this.company_address);
        dest.writeString(this.model_num);
        dest.writeString(this.software_ver);
        dest.writeFloat(this.battery_level);
        dest.writeFloat(this.record_interval);
        dest.writeInt(this.delayed);
        dest.writeInt(this.status);
        dest.writeInt(this.dataSize);
        // A boolean is stored as one byte, 1 for true and 0 for false; the reader treats any
        // nonzero byte as true.
        dest.writeByte(this.is_abnormal ? (byte) 1 : (byte) 0);
        dest.writeInt(this.reset_start_times);
        dest.writeString(this.send_coordinate);
        dest.writeString(this.receive_coordinate);
        dest.writeInt(this.version);
        dest.writeString(this.content);
        // Writes a count before the array so the reader knows whether to allocate one. Null and
        // length 0 both write just 0 with no array following, while {"A","B"} writes 2 and then
        // the array.
        if (this.orderNumbers==null || this.orderNumbers.length==0) {
            dest.writeInt(0);
        }else {
            dest.writeInt(this.orderNumbers.length);
            // writeStringArray adds its own length before the strings, so a non-empty array puts
            // two counts in the parcel, and the reader relies on both.
            dest.writeStringArray(this.orderNumbers);
        }
        if (this.orderIDs==null || this.orderIDs.length==0) {
            dest.writeInt(0);
        }else {
            dest.writeInt(this.orderIDs.length);
            dest.writeStringArray(this.orderIDs);
        }
        // first_point and real_start_time come after both arrays, so they are read only after the
        // two counts and any array contents.
        dest.writeFloat(this.first_point);
        dest.writeSerializable(this.real_start_time);
    }

    /**
     * Strings, Dates and arrays are assigned by reference, so mutating a Date or an array element
     * through either order shows in both. battery_level passes through getBattery_level, so 87.9
     * in the source becomes 87.0 here.
     */
    public ModuleOrder(ModuleOrder orderInfo) {
        // orderInfo must be non-null; a null argument throws NullPointerException at this first
        // getter call. Fields are copied in the same sequence as writeToParcel, which makes a
        // missing field easy to spot.
        this.order_id = orderInfo.getOrder_id();
        this.profile_id = orderInfo.getProfile_id();
        this.operate = orderInfo.getOperate();
        this.commit_state = orderInfo.getCommit_state();
        this.mac = orderInfo.getMac();
        this.number = orderInfo.getNumber();
        this.traynumber = orderInfo.getTraynumber();
        this.start_time = orderInfo.getStart_time();
        this.end_time = orderInfo.getEnd_time();
        this.high_temp = orderInfo.getHigh_temp();
        this.low_temp = orderInfo.getLow_temp();
        this.highest_temp = orderInfo.getHighest_temp();
        this.lowest_temp = orderInfo.getLowest_temp();
        this.conn_temp = orderInfo.getConn_temp();
        this.good_type = orderInfo.getGood_type();
        this.client_id = orderInfo.getClient_id();
        this.contact_id = orderInfo.getContact_id();
        this.contact_number = orderInfo.getContact_number();
        this.company_address = orderInfo.getCompany_address();
        this.model_num = orderInfo.getModel_num();
        this.software_ver = orderInfo.getSoftware_ver();
        this.battery_level = orderInfo.getBattery_level();
        this.record_interval = orderInfo.getRecord_interval();
        this.delayed = orderInfo.getDelayed();
        this.status = orderInfo.getStatus();
        this.dataSize = orderInfo.getDataSize();
        this.is_abnormal = orderInfo.is_abnormal();
        this.reset_start_times = orderInfo.getReset_start_times();
        this.send_coordinate = orderInfo.getSend_coordinate();
        this.receive_coordinate = orderInfo.getReceive_coordinate();
        this.version = orderInfo.getVersion();
        this.content = orderInfo.getContent();
        // Replacing an array later with setOrderNumbers or setOrderIDs affects only the order it
        // is called on; only element changes are shared.
        this.orderNumbers = orderInfo.getOrderNumbers();
        this.orderIDs = orderInfo.getOrderIDs();
        this.first_point = orderInfo.getFirst_point();
        this.real_start_time=orderInfo.getReal_start_time();
    }

    /**
     * Field initializers run before this body, so conn_temp and first_point hold their defaults
     * only until the parcel's values overwrite them.
     */
    protected ModuleOrder(Parcel in) {
        this.order_id = in.readString();
        this.profile_id = in.readInt();
        this.operate = in.readInt();
        this.commit_state = in.readInt();
        this.mac = in.readString();
        this.number = in.readString();
        this.traynumber = in.readString();
        // The cast holds as long as the write order matches, because this slot was filled by
        // writeSerializable with a Date or null.
        this.start_time = (Date) in.readSerializable();
        this.end_time = (Date) in.readSerializable();
        this.high_temp = in.readFloat();
        this.low_temp = in.readFloat();
        this.highest_temp = in.readFloat();
        this.lowest_temp = in.readFloat();
        this.conn_temp = in.readFloat();
        this.good_type = in.readString();
        this.client_id = in.readString();
        this.contact_id = in.readString();
        this.contact_number = in.readString();
        this.company_address = in.readString();
        this.model_num = in.readString();
        this.software_ver = in.readString();
        this.battery_level = in.readFloat();
        this.record_interval = in.readFloat();
        this.delayed = in.readInt();
        this.status = in.readInt();
        this.dataSize = in.readInt();
        this.is_abnormal = in.readByte() != 0;
        this.reset_start_times = in.readInt();
        this.send_coordinate = in.readString();
        this.receive_coordinate = in.readString();
        this.version = in.readInt();
        this.content = in.readString();
        // A count of 0 leaves orderNumbers at its null default. A positive count sizes the array
        // that readStringArray fills, and that size must match the length writeStringArray stored.
        int length = in.readInt();
        if (length>0) {
            this.orderNumbers = new String[length];
            in.readStringArray(this.orderNumbers);
        }
        // The same count-then-array rule applies to orderIDs, read second because it was written
        // second.
        length = in.readInt();
        if (length>0) {
            this.orderIDs = new String[length];
            in.readStringArray(this.orderIDs);
        }
        this.first_point = in.readFloat();
        this.real_start_time=(Date) in.readSerializable();
    }

    /**
     * Android's Parcelable unmarshalling looks up this public static CREATOR field.
     * createFromParcel hands the Parcel to the protected constructor, and newArray only allocates
     * a null-filled array.
     */
    public static final Parcelable.Creator<ModuleOrder> CREATOR = new Parcelable.Creator<ModuleOrder>() {
        @Override
        public ModuleOrder createFromParcel(Parcel source) {
            return new ModuleOrder(source);
        }

        @Override
        public ModuleOrder[] newArray(int size) {
            return new ModuleOrder[size];
        }
    };
}
