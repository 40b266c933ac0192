/*
 * Plain mutable holder for one user's account details, company link, tab positions, display
 * settings and order scene, with one getter and one setter per private field. Setters store values
 * without any check, so null strings and any int value are kept as given. A new instance has 0 in
 * every int field, false in is_show and null in every String field.
 */
package com.galnenor.iot.lilly.data_module;

public class ModuleUser {

    private int user_id;

    private String username;

    private String email;

    private String psw;

    private int user_role;

    private int user_right;

    private int scan_tab_position;

    private int send_tab_position;

    private boolean is_show;

    /**
     * company_id and company are set separately, and nothing here keeps the id and the name in
     * step.
     */
    private int company_id;

    private String company;

    private String url;

    private String user_cookie;

    private int temperature_unit;

    /**
     * Unlike the other fields it is camel case, and toString prints it last, after
     * temperature_unit.
     */
    private int orderScene;

    public int getOrderScene() {
        return orderScene;
    }

    public void setOrderScene(int orderScene) {
        this.orderScene = orderScene;
    }

    public int getLanguage() {
        return language;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    /**
     * Declared after its accessors, which Java allows. It is left out of toString, so two users
     * that differ only in language print the same text.
     */
    private int language;


    public String getCompany() {
        return company;
    }

    public int getCompany_id() {
        return company_id;
    }

    public String getEmail() {
        return email;
    }


    public String getPsw() {
        return psw;
    }

    public int getScan_tab_position() {
        return scan_tab_position;
    }

    public int getSend_tab_position() {
        return send_tab_position;
    }

    public int getTemperature_unit() {
        return temperature_unit;
    }

    public String getUrl() {
        return url;
    }

    public String getUser_cookie() {
        return user_cookie;
    }

    public int getUser_id() {
        return user_id;
    }

    public int getUser_right() {
        return user_right;
    }

    public int getUser_role() {
        return user_role;
    }

    public String getUsername() {
        return username;
    }

    /**
     * The is-prefixed boolean getter name repeats the field's own is_ prefix, and the value stays
     * false until setIs_show is called.
     */
    public boolean isIs_show() {
        return is_show;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setCompany_id(int company_id) {
        this.company_id = company_id;
    }

    public void setEmail(String email) {
        this.email = email;
    }


    public void setIs_show(boolean is_show) {
        this.is_show = is_show;
    }

    public void setPsw(String psw) {
        this.psw = psw;
    }

    public void setScan_tab_position(int scan_tab_position) {
        this.scan_tab_position = scan_tab_position;
    }

    public void setSend_tab_position(int send_tab_position) {
        this.send_tab_position = send_tab_position;
    }

    public void setTemperature_unit(int temperature_unit) {
        this.temperature_unit = temperature_unit;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUser_cookie(String user_cookie) {
        this.user_cookie = user_cookie;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public void setUser_right(int user_right) {
        this.user_right = user_right;
    }

    public void setUser_role(int user_role) {
        this.user_role = user_role;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Concatenates the fields in declaration order, skipping language. Null strings print as the
     * text null, and the stored psw and user_cookie values appear in the output as they are.
     */
    @Override
    public String toString() {
        return "ModuleUser{" +
                "user_id=" + user_id +
                ", username='" + username + '\'' +
                ", email='" + email + '\'' +
                ", psw='" + psw + '\'' +
                ", user_role=" + user_role +
                ", user_right=" + user_right +
                ", scan_tab_position=" + scan_tab_position +
                ", send_tab_position=" + send_tab_position +
                ", is_show=" + is_show +
                ", company_id='" + company_id + '\'' +
                ", company='" + company + '\'' +
                ", url='" + url + '\'' +
                ", user_cookie='" + user_cookie + '\'' +
                ", temperature_unit=" + temperature_unit +
                "', orderScene =" + orderScene +
                '}';
    }
}
