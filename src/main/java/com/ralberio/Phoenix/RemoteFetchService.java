/*
 * Fetches market data for the home-screen widget on a background thread and hands it over through
 * static fields. A start intent records the widget id, then readDataFromWS chains up to five POSTs
 * through ServiceHandler: app config for the template value, the default index and ticker lists,
 * then one quote request built from each list. Replies are '#'-separated records of '|'-separated
 * key=value fields. They fill indexDataArrStr and the sorted listItemList, then a DATA_FETCHED
 * broadcast tells WidgetProvider to redraw and the service stops itself.
 */
package com.ralberio.Phoenix;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteFetchService extends Service {

    /**
     * Holds one row per index: symbol, last price, net change and percent change. It is static so
     * WidgetProvider can read it when the broadcast arrives, and it stays null until the first
     * fetch in which both the index and ticker calls succeed.
     */
    public static String[][] indexDataArrStr = null;
    /**
     * Ticker rows sorted by symbol, rebuilt on each fetch whose list calls succeed. Because the
     * field is static, the rows outlive this service instance after stopSelf.
     */
    public static ArrayList<ListItem> listItemList;
    private String sUrl = "";
    private String url_NetNetJSONWCF = "";
    private String url_TradingJSONWCF = "";
    private String methodName_LoadApplicationConfigurationForApps = "LoadApplicationConfigurationForApps";
    private String methodName_LoadDefaultIndices = "LoadDefaultIndices";
    private String methodName_LoadTickerDetails = "LoadTickerDetails";
    private String methodName_ProcessCommRequest = "ProcessCommRequest";

    /**
     * Numeric field tags. Replies key their values by these numbers written as decimal strings, so
     * lookups use "" + tag.
     */
    int C_S_TAG_SCRIPTOKEN = 7;
    int C_S_TAG_LTP = 8;
    int C_S_TAG_CLOSEINDEXVALUE = 41;
    int C_S_TAG_VOLUME = 79;
    int C_S_TAG_NETCHANGEFROMPREVCLOSE = 54;
    int C_S_TAG_CLOSEPRICE = 76;

    /**
     * Filled from widgetConfigHM under the PHNX_GUEST_DEF_TEMPLATE key, then sent as the 5015=
     * field of every later request.
     */
    String PHNX_GUEST_DEF_TEMPLATE_VALUE = "";
    String PHNX_GUEST_DEF_TEMPLATE = "PHNX_GUEST_DEF_TEMPLATE";

    /**
     * Token-to-symbol maps for tickers and for indices. The request builders rebuild them on each
     * fetch, and parsing uses them to turn reply tokens back into symbols.
     */
    HashMap<String, String> scripHM = null;
    HashMap<String, String> scripIndexHM = null;

    HashMap<String,String> widgetConfigHM = null;

    /**
     * Starts at 0 and keeps its last value when a start intent carries no widget id. It is echoed
     * back in the DATA_FETCHED broadcast.
     */
    private int appWidgetId = 0;

    @Override
    public IBinder onBind(Intent arg0) {
        // Started-only service: binding returns no interface.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Repeated starts reach the same running instance, so a later intent overwrites the id
        // used by the broadcast.
        if (intent != null && intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // The two endpoint names are appended directly, so the resource URL has to end with a path
        // separator.
        sUrl = getResources().getString(R.string.url);
        url_NetNetJSONWCF = sUrl + "NetNetJSONWCF.svc";
        url_TradingJSONWCF = sUrl + "TradingJSONWCF.svc";

        // Network calls cannot run on the main thread. This thread ends in populateWidget or in
        // readDataFromWS's catch, and both stop the service.
        new Thread(new Runnable() {
            public void run() {
                // Do network action in this function
                readDataFromWS();
            }
        }).start();

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Order matters. The config call yields the template value sent in every later request. The
     * index and ticker replies build scripIndexHM and scripHM, which map tokens back to symbols
     * while parsing. Any exception is logged, skips populateWidget, so nothing is broadcast, and
     * stops the service. Fetches run one at a time, as they share these fields. Always returns "".
     */
    synchronized String readDataFromWS() {
        String response = "";

        try {

            loadAppConfigForWidget(); // From here we will get the PHNX_GUEST_DEF_TEMPLATE

            // If the very first config call failed, widgetConfigHM is still null here, and the
            // resulting exception ends the fetch in the catch below.
            PHNX_GUEST_DEF_TEMPLATE_VALUE = widgetConfigHM.get(PHNX_GUEST_DEF_TEMPLATE);

            String indexDetailRes = populateIndexDetails();

            String tickerDetailRes = populateTickerDetails();

            // When the ticker or index call fails, nothing is parsed, but the widget is still
            // notified. It then redraws from the static arrays left by the previous fetch.
            if (!tickerDetailRes.startsWith("Error") && !indexDetailRes.startsWith("Error")) {
                // The builders must run before parsing, since they fill scripHM and scripIndexHM,
                // which the loops below read.
                String reqStr = getTickerDetReqStr(tickerDetailRes);

                String reqIndexStr = getIndexDetReqStr(indexDetailRes);

                // Both quote requests go to the same ProcessCommRequest method. Their replies get
                // no "Error" check, so a failed call throws during JSON parsing and lands in the
                // catch.
                String res = sendTouchLineReq(reqStr);

                String resIndexData = sendIndexDataReq(reqIndexStr);

                // Example reply "7=101|27=1234567#7=102|27=98000" gives two maps, one per record.
                // A field with no '=' or with nothing after it is skipped, and only the text up to
                // a second '=' is kept as the value.
                String[] indexDataArrWithPipe = resIndexData.split("\\#");

                ArrayList<HashMap<String, String>> indexDataList = new ArrayList<>();

                for (String indexDataWithPipe : indexDataArrWithPipe) {

                    String[] indexDataArrWithEqual = indexDataWithPipe.split("\\|");

                    HashMap<String, String> finalIndexHMData = new HashMap<>();

                    for (String indexDataWithEqual : indexDataArrWithEqual) {
                        String[] indexData = indexDataWithEqual.split("\\=");

                        if (indexData.length > 1) {
                            finalIndexHMData.put(indexData[0], indexData[1]);
                        }

                    }
                    indexDataList.add(finalIndexHMData);
                }


                indexDataArrStr = null;

                // Exactly two rows are allotted, filled in scripIndexHM key order. WidgetProvider
                // reads row 0 and row 1 by position.
                indexDataArrStr = new String[2][4];

                if (indexDataList != null) {

                    Set<String> keySet = scripIndexHM.keySet();

                    Iterator<String> iterator = keySet.iterator();

                    int j = 0;
                    while (iterator.hasNext()) {

                        String token = iterator.next();

                        String indexSymbol = checkNull(scripIndexHM.get(token), "");

                        // If no record carries this token, both values stay "0.00", which yields a
                        // zero change below.
                        String[] ltpClosePrice = getLtpClosePrice(indexDataList, token);
                        String ltp = ltpClosePrice[0];

                        Float ltpFloat = (ltp != null) ? Float.parseFloat(ltp) / 100.0f : 0.00f;
                        String ltpFloatStr = String.format("%.2f", ltpFloat);

                        String closePrice = ltpClosePrice[1];

                        // The change is worked in raw hundredths before any scaling. Example: ltp
                        // 1234567 and close 1230000 give netChg 4567, then 4567 / 1230000 * 100 =
                        // 0.3713, shown as "0.37%". A zero change is shown as "0.00" with no
                        // percent sign.
                        float netChg = Float.parseFloat(ltp) - Float.parseFloat(closePrice);

                        String perNetChg;
                        if (netChg == 0) {
                            perNetChg = "0.00";
                        } else {
                            perNetChg = String.format("%.2f", (netChg / Float.parseFloat(closePrice)) * 100);

                            perNetChg = perNetChg + "%";

                        }

                        // Scaled only after the percentage has been taken. It is stored by
                        // float-to-string, so the decimals are not fixed: 4567 gives "45.67",
                        // while 4500 gives "45.0".
                        netChg = netChg / 100;

                        indexDataArrStr[j][0] = indexSymbol;
                        indexDataArrStr[j][1] = ltpFloatStr;
                        indexDataArrStr[j][2] = netChg + "";
                        indexDataArrStr[j][3] = perNetChg;
                        j++;

                    }

                }

                // Ticker replies use the same record and field separators as the index reply
                // above.
                String[] scripArr = res.split("\\#");

                ArrayList<HashMap<String, String>> list = new ArrayList<>();

                for (String scrip : scripArr) {
                    String[] resData = scrip.split("\\|");
                    HashMap<String, String> finalScripHMData = new HashMap<>();
                    for (String resDataStr : resData) {
                        String[] rawData = resDataStr.split("\\=");
                        if (rawData.length > 1) {
                            finalScripHMData.put(rawData[0], rawData[1]);
                        }
                    }
                    list.add(finalScripHMData);
                }

                listItemList = new ArrayList<>();
                listItemList.clear();

                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        HashMap<String, String> finalHM = list.get(i);

                        // Missing fields default to "0", so the parsing below never sees null.
                        String tokenNo = checkNull(finalHM.get("" + C_S_TAG_SCRIPTOKEN), "0");
                        String ltpVal = checkNull(finalHM.get("" + C_S_TAG_LTP), "0");

                        Float ltpFloat = (ltpVal != null) ? Float.parseFloat(ltpVal) / 100.0f : 0.00f;
                        String ltpFloatStr = String.format("%.2f", ltpFloat);

                        String symbol = checkNull(scripHM.get(tokenNo), "");

                        String vol = checkNull(finalHM.get("" + C_S_TAG_VOLUME), "0");

                        // Volumes of 100000 and above are shown in lakhs, e.g. 250000 becomes
                        // "Vol: 2.50L". Smaller values stay as bare digits with no "Vol: " prefix.
                        if (vol != null && vol.length() > 0) {
                            if (Float.valueOf(vol) >= 100000) {
                                vol = "Vol: " + String.format("%.2f", Float.valueOf(vol) / 100000) + "L";
                            }

                        }

                        // The percent change is taken as sent by the server; only " %" is
                        // appended.
                        String perChg = checkNull(finalHM.get("" + C_S_TAG_NETCHANGEFROMPREVCLOSE), "0");

                        String closePrice = checkNull(finalHM.get("" + C_S_TAG_CLOSEPRICE), "0");


                        // Both prices are in hundredths. Example: close 123000 is 1230.00, and
                        // with ltp 1245.50 the change is "15.50"; it turns negative when the price
                        // is below the close.
                        Float chgFloat = Float.parseFloat(closePrice) / 100.0f;

                        chgFloat = ltpFloat - chgFloat;

                        String chgFloatStr = String.format("%.2f", (chgFloat));


                        ListItem listItem = new ListItem();
                        listItem.scrip = symbol;
                        listItem.ltp = ltpFloatStr;
                        listItem.vol = vol;
                        listItem.chg = chgFloatStr;
                        listItem.perChg = perChg + " %";

                        listItemList.add(listItem);
                    }
                    // Case-sensitive String order by symbol.
                    Collections.sort(listItemList, new ScripComparator());
                }
            }

            populateWidget();

        } catch (Exception e) {
            e.printStackTrace();
            this.stopSelf();
        }

        return response;
    }

    /**
     * Handles two reply shapes. When ResponseString is "null", pairs are read from the
     * ResponseDictionary array and trimmed. Otherwise ResponseString is split into key=value pairs
     * on '|'. On an "Error" reply, widgetConfigHM is left as it was.
     */
    private String loadAppConfigForWidget() throws JSONException {

        // The config method takes an empty request string.
        JSONObject obj = new JSONObject();

        obj.put("strRequest", "");

        Log.i("*****","in loadAppConfigForWidget");

        ServiceHandler serviceHandler = new ServiceHandler();

        String res = serviceHandler.makeServiceCall(url_NetNetJSONWCF, methodName_LoadApplicationConfigurationForApps, obj);

        if (!res.startsWith("Error")) {

            JSONObject jsonObj = new JSONObject(res);

            if (jsonObj.getString("ResponseString").equals("null") || res.length() <= 0) {

                Log.i("in else","in else");

                widgetConfigHM = new HashMap<>();


                JSONArray jsonArrayConfigKey = jsonObj.getJSONArray("ResponseDictionary");

                for (int i = 0; i < jsonArrayConfigKey.length(); i++) {

                    JSONObject jsonObject = jsonArrayConfigKey.getJSONObject(i);

                    // Only this branch trims keys and values. A duplicate key keeps its last
                    // entry.
                    widgetConfigHM.put(jsonObject.getString("Key").trim(), jsonObject.getString("Value").trim());

                }

            } else {
                String[] keyValueArr = jsonObj.getString("ResponseString").split("\\|");
                widgetConfigHM = new HashMap<>();
                for (String keyVal : keyValueArr) {
                    // Only the text between the first and second '=' becomes the value.
                    String[] keyValElementArr = keyVal.split("=");
                    if (keyValElementArr.length > 1) {
                        widgetConfigHM.put(keyValElementArr[0], keyValElementArr[1]);
                    }

                }
            }
        }
        return res;
    }

    /**
     * Returns the index list from ResponseString, or ServiceHandler's "Error..." text unchanged,
     * which readDataFromWS detects by its prefix.
     */
    private String populateIndexDetails() throws JSONException {

        JSONObject obj = new JSONObject();

        String reqStrSuffix = "5015=" + PHNX_GUEST_DEF_TEMPLATE_VALUE;
        obj.put("strRequest", reqStrSuffix);

        ServiceHandler serviceHandler = new ServiceHandler();

        String res = serviceHandler.makeServiceCall(url_NetNetJSONWCF, methodName_LoadDefaultIndices, obj);

        if (!res.startsWith("Error")) {

            JSONObject jsonObj = new JSONObject(res);

            res =  jsonObj.getString("ResponseString");
        }
        return res;

    }

    /**
     * Works like populateIndexDetails, but adds a 7= field holding a fixed index name to the
     * request.
     */
    private String populateTickerDetails() throws JSONException {

        JSONObject obj = new JSONObject();

        String reqStrSuffix = "5015=" + PHNX_GUEST_DEF_TEMPLATE_VALUE + "|7=Nifty 50";
        obj.put("strRequest", reqStrSuffix);

        ServiceHandler serviceHandler = new ServiceHandler();

        String res = serviceHandler.makeServiceCall(url_NetNetJSONWCF, methodName_LoadTickerDetails, obj);

        if (!res.startsWith("Error")) {

            JSONObject jsonObj = new JSONObject(res);

            res =  jsonObj.getString("ResponseString");
        }

        return res;

    }

    /**
     * Each '|' entry is split on '$', and parts 1, 2 and 3 are read; part 0 is ignored. Example:
     * entry "a$Nifty$101$2" maps 101 to Nifty and appends "1=2$7=101|". Every entry needs at least
     * four parts, or indexing throws.
     */
    private String getIndexDetReqStr(String indexDetailRes) {

        // Fixed header fields, sent as they stand ahead of the per-index entries.
        String prefix = "63=FT3.0|64=262|65=81|66=17:27:20|4=|";

        String suffix = "230=1|5015=" + PHNX_GUEST_DEF_TEMPLATE_VALUE;

        StringBuffer sb = new StringBuffer();

        String[] indexInfo = indexDetailRes.split("\\|");

        scripIndexHM = new HashMap<>();

        for (String indexEntry : indexInfo) {

            String[] indexDet = indexEntry.split("\\$");

            String symbol = indexDet[1];
            String token = indexDet[2];
            String mapMktSegId = indexDet[3];

            scripIndexHM.put(token, symbol);

            sb.append("1=" + mapMktSegId + "$7=" + token + "|");

        }
        return prefix + sb + suffix;
    }

    /**
     * Entries have the form symbol$token. Example: "ABC$500|XYZ$600" with template T builds
     * "64=206|4=|1=1$7=500|1=1$7=600|230=1|5015=T".
     */
    private String getTickerDetReqStr(String tickerDetailRes) {

        String prefix = "64=206|4=|";
        String suffix = "230=1|5015=" + PHNX_GUEST_DEF_TEMPLATE_VALUE;

        String[] scripInfo = tickerDetailRes.split("\\|");

        StringBuffer sb = new StringBuffer();

        scripHM = new HashMap<>();

        for (String scripEntry : scripInfo) {

            String[] scripDet = scripEntry.split("\\$");

            String symbol = scripDet[0];
            String token = scripDet[1];

            scripHM.put(token, symbol);

            sb.append("1=1$7=" + token + "|");

        }
        return prefix + sb + suffix;
    }

    /**
     * Returns only ResponseString, and any JSON error reaches readDataFromWS's catch.
     */
    private String sendIndexDataReq(String reqStr) throws JSONException {

        JSONObject obj = new JSONObject();
        obj.put("strRequest", reqStr);

        ServiceHandler serviceHandler = new ServiceHandler();
        String res = serviceHandler.makeServiceCall(url_TradingJSONWCF, methodName_ProcessCommRequest, obj);

        return new JSONObject(res).getString("ResponseString");
    }

    /**
     * Makes the same call as sendIndexDataReq; only the request text differs.
     */
    private String sendTouchLineReq(String reqStr) throws JSONException {

        JSONObject obj = new JSONObject();
        obj.put("strRequest", reqStr);

        ServiceHandler serviceHandler = new ServiceHandler();
        String res = serviceHandler.makeServiceCall(url_TradingJSONWCF, methodName_ProcessCommRequest, obj);

        return new JSONObject(res).getString("ResponseString");
    }

    /**
     * Runs after parsing has filled the static fields, so the receiver reads fresh data. The
     * widget id lets WidgetProvider bind the list to the right instance.
     */
    private void populateWidget() {

        Intent widgetUpdateIntent = new Intent();
        widgetUpdateIntent.setAction(WidgetProvider.DATA_FETCHED);
        widgetUpdateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                appWidgetId);
        sendBroadcast(widgetUpdateIntent);

        this.stopSelf();
    }

    /**
     * Substitutes only for null; an empty string is returned unchanged.
     */
    String checkNull(String input, String defaultValue) {

        if (input == null) {
            return defaultValue;
        } else {
            return input;
        }

    }

    /**
     * Scans every record, so when a token appears more than once, the last match wins. Values come
     * back as raw text in hundredths.
     */
    String[] getLtpClosePrice(ArrayList<HashMap<String, String>> indexDataList, String token) {

        String[] ltpClosePriceArr = new String[]{"0.00", "0.00"};
        for (int i = 0; i < indexDataList.size(); i++) {
            HashMap<String, String> finalIndexHM = indexDataList.get(i);

            String tokenNo = checkNull(finalIndexHM.get("" + C_S_TAG_SCRIPTOKEN), "0");

            if (tokenNo.equals(token)) {

                String ltp = checkNull(finalIndexHM.get("27"), "0");

                String closePrice = checkNull(finalIndexHM.get("" + C_S_TAG_CLOSEINDEXVALUE), "0");

                ltpClosePriceArr[0] = ltp;
                ltpClosePriceArr[1] = closePrice;

            }
        }

        return ltpClosePriceArr;
    }
}
