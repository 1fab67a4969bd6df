/*
 * Reports a DataSource and returns file names for a time, a format and an optional flag.
 */
package pl.com.rennemex.android.mobile.integration;

public interface DataStreamingInterface {

    DataStreamingSettings.DataSource getDataSource();

    String getFileName(Long millisTime, String format);

    String getFileName(Long millisTime, String format, boolean stocktaking);

}
