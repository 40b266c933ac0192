/*
 * Models a response carrying a message, an integer result and a list of DataDTO entries, each
 * holding an order id, a mac, a creation time string and a number. Both classes compare and hash
 * by value over all their fields. Equality of the outer object reaches each DataDTO through
 * List.equals, element by element and in order. Only DataDTO is Parcelable, so single entries can
 * be passed between Android components while the outer response cannot itself be written to a
 * Parcel.
 */
package com.galnenor.iot.lilly.data_module;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ModuleOrderByNumberResponse {

    private String message;
    private List<DataDTO> data;
    private Integer result;

    /**
     * equals asks the other object to accept this one through canEqual, so a subclass that
     * overrides canEqual to require its own type keeps equality symmetric.
     */
    protected boolean canEqual(Object other) {
        return other instanceof ModuleOrderByNumberResponse;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ModuleOrderByNumberResponse)) return false;
        ModuleOrderByNumberResponse other = (ModuleOrderByNumberResponse) o;
        if (!other.canEqual(this)) return false;
        // Fields are compared as result, then message, then data, each null-safe: two nulls match,
        // while one null against a value does not.
        Integer this$result = this.getResult();
        Integer other$result = other.getResult();
        if (this$result == null ? other$result != null : !this$result.equals(other$result)) return false;
        String this$message = this.getMessage();
        String other$message = other.getMessage();
        if (this$message == null ? other$message != null : !this$message.equals(other$message)) return false;
        List<DataDTO> this$data = this.getData();
        List<DataDTO> other$data = other.getData();
        // List.equals is order-sensitive, so the same entries in a different order make the
        // responses unequal.
        if (this$data == null ? other$data != null : !this$data.equals(other$data)) return false;
        return true;
    }

    public List<DataDTO> getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public Integer getResult() {
        return result;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields equals compares, so equal responses get equal hash codes.
        // Each step multiplies by 59 and adds the field's hash, or 43 when the field is null. With
        // all three fields null the result is ((1*59+43)*59+43)*59+43 = 357642.
        final int PRIME = 59;
        int result = 1;
        Integer $result = this.getResult();
        result = result * PRIME + ($result == null ? 43 : $result.hashCode());
        String $message = this.getMessage();
        result = result * PRIME + ($message == null ? 43 : $message.hashCode());
        List<DataDTO> $data = this.getData();
        result = result * PRIME + ($data == null ? 43 : $data.hashCode());
        return result;
    }

    public void setData(List<DataDTO> data) {
        this.data = data;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setResult(Integer result) {
        this.result = result;
    }

    @Override
    public String toString() {
        // Prints data through List.toString, which calls DataDTO.toString for each entry.
        return "ModuleOrderByNumberResponse(message=" + this.getMessage() + ", data=" + this.getData() + ", result=" + this.getResult() + ")";
    }

    public static class DataDTO implements Parcelable{

        private Integer orderId;
        private String mac;
        /**
         * Kept as a String; it is never parsed as a date in this class.
         */
        private String createTime;
        private String number;

        protected boolean canEqual(Object other) {
            return other instanceof DataDTO;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof DataDTO)) return false;
            DataDTO other = (DataDTO) o;
            if (!other.canEqual(this)) return false;
            Integer this$orderId = this.getOrderId();
            Integer other$orderId = other.getOrderId();
            if (this$orderId == null ? other$orderId != null : !this$orderId.equals(other$orderId)) return false;
            String this$mac = this.getMac();
            String other$mac = other.getMac();
            if (this$mac == null ? other$mac != null : !this$mac.equals(other$mac)) return false;
            String this$createTime = this.getCreateTime();
            String other$createTime = other.getCreateTime();
            if (this$createTime == null ? other$createTime != null : !this$createTime.equals(other$createTime))
                return false;
            String this$number = this.getNumber();
            String other$number = other.getNumber();
            if (this$number == null ? other$number != null : !this$number.equals(other$number)) return false;
            return true;
        }

        public String getCreateTime() {
            return createTime;
        }

        public String getMac() {
            return mac;
        }

        public String getNumber() {
            return number;
        }

        public Integer getOrderId() {
            return orderId;
        }

        @Override
        public int hashCode() {
            // Uses the same scheme as the outer hashCode over four fields; with all of them null
            // it gives 357642*59+43 = 21100921.
            final int PRIME = 59;
            int result = 1;
            Integer $orderId = this.getOrderId();
            result = result * PRIME + ($orderId == null ? 43 : $orderId.hashCode());
            String $mac = this.getMac();
            result = result * PRIME + ($mac == null ? 43 : $mac.hashCode());
            String $createTime = this.getCreateTime();
            result = result * PRIME + ($createTime == null ? 43 : $createTime.hashCode());
            String $number = this.getNumber();
            result = result * PRIME + ($number == null ? 43 : $number.hashCode());
            return result;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public void setOrderId(Integer orderId) {
            this.orderId = orderId;
        }

        @Override
        public String toString() {
            return "ModuleOrderByNumberResponse.DataDTO(orderId=" + this.getOrderId() + ", mac=" + this.getMac() + ", createTime=" + this.getCreateTime() + ", number=" + this.getNumber() + ")";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // orderId is a nullable Integer, so a flag byte comes first. A null orderId writes
            // only 0, and 5 writes 1 followed by the int 5.
            if (this.orderId == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(this.orderId);
            }
            dest.writeString(this.mac);
            dest.writeString(this.createTime);
            dest.writeString(this.number);
        }

        public DataDTO() {
        }

        protected DataDTO(Parcel in) {
            // Must read the flag before anything else, mirroring writeToParcel; without it a null
            // orderId could not be told apart from a real value.
            if (in.readByte() == 0) {
                this.orderId = null;
            } else {
                this.orderId = in.readInt();
            }
            this.mac = in.readString();
            this.createTime = in.readString();
            this.number = in.readString();
        }

        public static final Parcelable.Creator<DataDTO> CREATOR = new Parcelable.Creator<DataDTO>() {
            @Override
            public DataDTO createFromParcel(Parcel source) {
                return new DataDTO(source);
            }

            @Override
            public DataDTO[] newArray(int size) {
                return new DataDTO[size];
            }
        };
    }
}
