package pl.com.rennemex.android.mobile.integration;

public interface DataStreamingInterface {

    DataStreamingSettings.DataSource getDataSource();

    String getFileName(Long id, String cycle);

    String getFileName(Long id, String cycle, boolean isImport);

}
