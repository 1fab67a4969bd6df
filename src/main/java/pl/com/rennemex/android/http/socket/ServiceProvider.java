package pl.com.rennemex.android.http.socket;

import java.util.ArrayList;

public interface ServiceProvider {
    int portWww = 3388;
    String queryMain = "/";
    // www://127.0.0.1:3388/
    // www://10.0.2.2:3388/
    // emulator connect to http server located on developer host
    String masServer = "MAS";
    String crmServer = "CRM";
    // mas
    String masAuthorize = "mas.authorize";
    // crm
    String crmReportUpdate = "report.update";

    // http server
    HttpRespond handle(HttpHeaderMain header, ArrayList<HttpHeaderLines> params, HttpMessage message);

    // maas information server
    String maasPutRequest = "/maas/put.request";
    String maasPutResponse = "/maas/put.response";
    String maasPopRequest = "/maas/pop.request";
    String maasPopResponse = "/maas/pop.response";
    String maasHostEmulator = "10.0.2.2";  // emulator to local machine
    String maasHostLocal = "127.0.0.1";  // local host
    String maasHostForumsoft = "203.0.113.10"; // web server
    String maasAddress = "http://" + maasHostForumsoft + ":" + ServiceProvider.maasPort;
    int maasPort = 3301;

    int portSymbolicCalculator = 2251;
}
