/*
 * Holds one location record as public mutable fields; the coordinates are boxed, so they may be
 * null.
 */
package tw.talmelio.gprs.pojo;

public class HistoryLocationPOJO {
    public Double lat;
    public Double lng;
    public String gpstime;
    public String rectime;
    public String acc;
    public String gps;
    public int speed;
    public int dir;
    public String v;
    public String io;
    public String t;
    public String cp;

    /**
     * Starts as fixed placeholder text until another value is assigned.
     */
    public String address="更新中";
}
