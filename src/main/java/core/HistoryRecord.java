/*
 * One row of the HistoryLocation table: the WGS-84 point it shows and the BD-09 point a click
 * starts from.
 */
package core;

public final class HistoryRecord {
    public long id;
    public String name;
    public double longitude;
    public double latitude;
    public double bdLongitude;
    public double bdLatitude;
    public long createdAt;
}
