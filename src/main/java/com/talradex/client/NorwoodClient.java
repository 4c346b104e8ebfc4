/*
 * Wraps the app's HTTP account, billing and call-reporting API in asynchronous methods for the
 * rest of the app. The constructor binds one Retrofit proxy of NorwoodApi to the account's base
 * URL. Each public method takes its headers from the WorldPhone singleton and Consts, sometimes
 * builds an XML request body with DOM and an identity Transformer, enqueues the call, and turns
 * the reply into a SimpleCallback or ResultCallback. In every method only HTTP 200 can reach the
 * success path; other statuses call onFailure(null) and transport errors pass their Throwable.
 * reportCallTransaction keeps the last audio statistics between reports, and it and
 * fetchPurchasedProducts write a credit status back into WorldPhone that later transaction reports
 * read.
 */
package com.talradex.client;

import android.content.Context;
import android.telephony.TelephonyManager;

import app.account.SipAccount;

import com.talradex.LinphoneManager;
import com.talradex.WorldPhone;
import com.talradex.helpers.Consts;
import com.talradex.model.APIModels;
import com.talradex.model.CreditManager;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.ResponseBody;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallStats;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;
import retrofit.SimpleXmlConverterFactory;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Query;

public class NorwoodClient {

    /**
     * Callback for requests that report only whether they worked. onFailure receives null when the
     * server answered with a status other than 200, and the transport Throwable when the request
     * itself failed, so implementations must accept a null argument.
     */
    public interface SimpleCallback {
        void onSuccess2();

        void onFailure(Throwable t);
    }

    /**
     * Callback for requests that hand back a parsed value. The failure rules are the same as
     * SimpleCallback's: null for a non-200 status, the Throwable for a transport error. Some
     * success paths, such as releaseNumber's, can also pass null.
     */
    public interface ResultCallback<T> {
        void onSuccess(T result);

        void onFailure(Throwable t);
    }


    /**
     * Built once in the constructor. Every request goes to the base URL of the account passed
     * there, so a different account needs a new client.
     */
    private NorwoodApi api;

    /**
     * Audio statistics from the most recent report that had any. A report uses them when its call
     * has none. A report flagged as a call start clears them, and they are shared by all reports
     * made through this instance.
     */
    LinphoneCallStats lastAudioStats = null;


    /**
     * account.getBaseUrl() is read only here. A later change to the account's URL does not reach
     * requests made by this instance.
     */
    public NorwoodClient(SipAccount account) {


        // Only the connect timeout is raised to 30 seconds. The read and write timeouts stay at
        // OkHttp's defaults.
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(30L, TimeUnit.SECONDS);

        // The Simple XML converter parses each XML response into the APIModels type the NorwoodApi
        // method declares. Every endpoint path starts with a slash, so Retrofit resolves it
        // against the host of the base URL and drops any path the base URL carries.
        Retrofit retrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(account.getBaseUrl())
                .addConverterFactory(SimpleXmlConverterFactory.create())
                .build();

        // create returns a dynamic proxy. Calling a NorwoodApi method only builds a Call, and
        // nothing is sent until enqueue is invoked on it.
        this.api = retrofit.create(NorwoodApi.class);

    }

    /**
     * Retrofit binds each method to the endpoint in its annotation. In every call this class
     * makes, the x-new-api-key header carries Consts.getApiKeyV2() and app_name is "worldphone".
     */
    public interface NorwoodApi {

        /**
         * The feedback values travel as query parameters on a POST that declares no body. The
         * floats are written in their default string form, so a rating of 4 goes out as 4.0.
         */
        @POST("/api/devices/add_feedback")
        Call<APIModels.DefaultResponse> addFeedback(
                @Header("x-new-api-key") String apiKey,
                @Header("Authorization") String authorization,
                @Header("Accept") String accept,
                @Query("call_id") int call_id,
                @Query("measured_quality") float measured_quality,
                @Query("rating") float rating,
                @Query("comment") String comment,
                @Query("app_name") String app_name
        );

        /**
         * submitReferral decides success from the status code and also from the reply's reason
         * field.
         */
        @POST("/api/devices/add_referral")
        Call<APIModels.AddReferralResponse> addReferral(
                @Header("x-new-api-key") String apiKey,
                @Header("Authorization") String authorization,
                @Header("Accept") String accept,
                @Query("destination_number") String destination_number,
                @Query("app_name") String app_name
        );

        /**
         * The raw XML body is built by reportCallTransaction, and the reply is parsed into
         * CallTransactionResponse for the callback.
         */
        @POST("/api/devices/call_transaction")
        Call<APIModels.CallTransactionResponse> callTransaction(
                @Header("x-new-api-key") String apiKey,
                @Header("Authorization") String authorization,
                @Header("Accept") String accept,
                @Body RequestBody call_data,
                @Query("app_name") String app_name
        );

        /**
         * Same endpoint, headers and body as callTransaction, but the reply comes back as a raw
         * ResponseBody with no XML conversion.
         */
        @POST("/api/devices/call_transaction")
        Call<ResponseBody> callTransaction2(
                @Header("x-new-api-key") String apiKey,
                @Header("Authorization") String authorization,
                @Header("Accept") String accept,
                @Body RequestBody call_data,
                @Query("app_name") String app_name
        );

        /**
         * Its caller, changeMobileNumber, fills Authorization with the IMSI rather than the token
         * header that most calls send.
         */
        @POST("/api/devices/modify_mobile_number.xml")
        Call<APIModels.DefaultResponse> changeMobileNumber(
                @Header("x-new-api-key") String apiKey,
                @Header("Authorization") String authorization,
                @Header("Accept") String accept,
                @Query("old_number") String old_number,
                @Query("new_number") String new_number,
                @Query("version") String app_version,
                @Query("app_name") String app_name
        );

        /**
         * Every charge detail is a query parameter. The boolean debug flag is written as true or
         * false.
         */
        @POST("/api/devices/charge_stripe")
        Call<APIModels.DefaultResponse> chargeStripe(
                @Header("x-new-api-key") String apiKey,
                @Header("Authorization") String authorization,
                @Header("Accept") String accept,
                @Query("stripeToken") String token,
                @Query("amount") float amount,
                @Query("currency") String currency,
                @Query("description") String description,
                @Query("debug") boolean debug,
                @Query("app_name") String app_name
        );

        /**
         * The guid alone identifies which credit was consumed. Nothing else goes with it except
         * the headers and app_name.
         */
        @POST("/api/devices/credit_consumed")
        Call<APIModels.DefaultResponse> consumeCredit(
                @Header("x-new-api-key") String apiKey,
                @Header("Authorization") String authorization,
                @Header("Accept") String accept,
                @Query("guid") String guid,
                @Query("app_name") String app_name
        );

        /**
         * The body is the product XML that consumeProductPurchase builds.
         */
        @POST("/api/devices/purchase_consumed")
        Call<APIModels.DefaultResponse> consumePurchase(
                @Header("x-new-api-key") String apiKey,
                @Header("Authorization") String authorization,
                @Header("Accept") String accept,
                @Body RequestBody product_data,
                @Query("app_name") String app_name
        );

        /**
         * This POST carries a location query and also the credit XML from fetchAccountInfo as its
         * body.
         */
        @POST("/api/devices/get_account_info.xml")
        Call<APIModels.AccountInfoResponse> getAccountInfo(
                @Header("x-new-api-key") String apiKey,
                @Header("Authorization") String authorization,
                @Header("Accept") String accept,
                @Query("location") String location,
                @Body RequestBody credit_data,
                @Query("app_name") String app_name
        );

        /**
         * fetchProducts passes the caller's currency argument as location and
         * WorldPhone.getLocale() as language.
         */
        @POST("/api/devices/get_products")
        Call<APIModels.GetProductsResponse> getProducts(
                @Header("x-new-api-key") String apiKey,
                @Header("Authorization") String authorization,
                @Header("Accept") String accept,
                @Query("location") String location,
                @Query("language") String language,
                @Query("app_name") String app_name
        );

        /**
         * location is the country currency, and fetchPurchasedProducts sends this request only
         * when that value is non-empty.
         */
        @POST("/api/devices/get_purchased_products")
        Call<APIModels.GetPurchasedProductsResponse> getPurchasedProducts(
                @Header("x-new-api-key") String apiKey,
                @Header("Authorization") String authorization,
                @Header("Accept") String accept,
                @Query("location") String location,
                @Query("app_name") String app_name
        );

        // The credentials go in the form body, not the URL that servers and proxies log.
        @FormUrlEncoded
        @POST("/api/devices/login_user")
        Call<APIModels.DefaultResponse> loginUser(
                @Header("x-new-api-key") String apiKey,
                @Header("Authorization") String authorization,
                @Header("Accept") String accept,
                @Field("user") String username,
                @Field("passwd") String password,
                @Query("app_name") String app_name
        );

        /**
         * Returns a raw ResponseBody. The signature travels as a query parameter next to the
         * product XML body.
         */
        @POST("/api/devices/verify_purchase")
        Call<ResponseBody> verifyPurchase(
                @Header("x-new-api-key") String apiKey,
                @Header("Authorization") String authorization,
                @Header("Accept") String accept,
                @Body RequestBody product_data,
                @Query("signature") String signature,
                @Query("app_name") String app_name
        );

        /**
         * The body is the product XML that purchaseProduct builds, including its country and gpa
         * elements.
         */
        @POST("/api/devices/purchase")
        Call<APIModels.DefaultResponse> purchase(
                @Header("x-new-api-key") String apiKey,
                @Header("Authorization") String authorization,
                @Header("Accept") String accept,
                @Body RequestBody product_data,
                @Query("app_name") String app_name
        );

        /**
         * Form-encoded like loginUser, so user and passwd go in the request body as fields.
         */
        @FormUrlEncoded
        @POST("/api/devices/register_user")
        Call<APIModels.DefaultResponse> registerUser(
                @Header("x-new-api-key") String apiKey,
                @Header("Authorization") String authorization,
                @Header("Accept") String accept,
                @Field("user") String username,
                @Field("passwd") String password,
                @Query("app_name") String app_name
        );

        /**
         * This endpoint sends no Accept header and no app_name. With encoded = true each value
         * goes into the URL exactly as given, so callers must already percent-encode any reserved
         * characters.
         */
        @POST("/api/v1/devices/registrationtest")
        Call<APIModels.DefaultResponse> registrationTest(
                @Header("x-new-api-key") String apiKey,
                @Header("Authorization") String authorization,
                @Query(value = "start", encoded = true) String starttime,
                @Query(value = "end", encoded = true) String endtime,
                @Query(value = "duration", encoded = true) String triesremaining,
                @Query(value = "device_type", encoded = true) String devicetype,
                @Query(value = "device_version", encoded = true) String device_version
        );

        /**
         * The reply maps to ReleaseNumberResponse, and releaseNumber reduces its result list to
         * the first entry.
         */
        @POST("/api/devices/release_number")
        Call<APIModels.ReleaseNumberResponse> releaseNumber(
                @Header("x-new-api-key") String apiKey,
                @Header("Authorization") String authorization,
                @Header("Accept") String accept,
                @Query("number") String number,
                @Query("app_name") String app_name
        );

        /**
         * A GET with only headers and app_name. requestVoiceVerification fills Authorization with
         * the IMSI.
         */
        @GET("/api/devices/request_voice_verification_token.xml")
        Call<APIModels.DefaultResponse> requestVoiceVerification(
                @Header("x-new-api-key") String apiKey,
                @Header("Authorization") String authorization,
                @Header("Accept") String accept,
                @Query("app_name") String app_name
        );

        @GET("/api/devices/request_verification_token.xml")
        Call<APIModels.DefaultResponse> resendVerificationToken(
                @Header("x-new-api-key") String apiKey,
                @Header("Authorization") String authorization,
                @Header("Accept") String accept,
                @Query("app_name") String app_name
        );

        /**
         * unreserveNumber and reserveNumber share the ReserveNumberResponse reply type and the
         * same parameters. They differ only in path.
         */
        @POST("/api/devices/unreserve_number.xml")
        Call<APIModels.ReserveNumberResponse> unreserveNumber(
                @Header("x-new-api-key") String apiKey,
                @Header("Authorization") String authorization,
                @Header("Accept") String accept,
                @Query("number") String number,
                @Query("app_name") String app_name
        );

        @POST("/api/devices/reserve_number.xml")
        Call<APIModels.ReserveNumberResponse> reserveNumber(
                @Header("x-new-api-key") String apiKey,
                @Header("Authorization") String authorization,
                @Header("Accept") String accept,
                @Query("number") String number,
                @Query("app_name") String app_name
        );

        /**
         * retrieveCredit passes the parsed credits list straight to its caller.
         */
        @GET("/api/devices/retrieve_credit.xml")
        Call<APIModels.RetrieveCreditResponse> retrieveCredit(
                @Header("x-new-api-key") String apiKey,
                @Header("Authorization") String authorization,
                @Header("Accept") String accept,
                @Query("app_name") String app_name
        );

        /**
         * The header parameters come in a different order here: Accept first, then the V2 key,
         * then the V1 key, and there is no Authorization. signUp passes its arguments in exactly
         * this order, so reordering either side would swap header values.
         */
        @GET("/api/devices/sign_up.xml")
        Call<APIModels.SignupResponse> signUp(
                @Header("Accept") String accept,
                @Header("x-new-api-key") String apiKeyV2,
                @Header("x-api-key") String apiKeyV1,
                @Query("imsi") String imsi,
                @Query("mobile") String mobile,
                @Query("version") String version,
                @Query("mac") String mac,
                @Query("notification_token") String token,
                @Query("device_type") String device_type,
                @Query("app_name") String app_name
        );

    }

    /**
     * Creates an element with the given name and text but leaves attaching it to the caller. With
     * an empty string, as for statistics, the element starts with no text and child elements can
     * still be appended afterwards.
     */
    private Element createTextElement(Document document, String name, String text) {
        Element el = document.createElement(name);
        el.setTextContent(text);
        return el;
    }

    /**
     * Posts a rating for a call. Only the status code is checked, so the callback never sees the
     * DefaultResponse body.
     */
    public void sendFeedback(int callId, float measuredQuality, float rating, String comment, final SimpleCallback callback) {
        api.addFeedback(
                Consts.getApiKeyV2(),
                WorldPhone.getInstance().getActiveAccount().getTokenHeader(),
                WorldPhone.getInstance().getDiagnostics().getApiMimeType(),
                callId,
                measuredQuality,
                rating,
                comment,
                "worldphone"
        ).enqueue(new Callback<APIModels.DefaultResponse>() {
            @Override
            public void onResponse(Response<APIModels.DefaultResponse> response, Retrofit retrofit) {
                if (response.code() == 200) {
                    callback.onSuccess2();
                } else {
                    callback.onFailure(null);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    /**
     * Sends a referral for destinationNumber with the usual token and Accept headers.
     */
    public void submitReferral(String destinationNumber, final SimpleCallback callback) {
        this.api.addReferral(
                Consts.getApiKeyV2(),
                WorldPhone.getInstance().getActiveAccount().getTokenHeader(),
                WorldPhone.getInstance().getDiagnostics().getApiMimeType(),
                destinationNumber,
                "worldphone"
        ).enqueue(new Callback<APIModels.AddReferralResponse>() {
            @Override
            public void onResponse(Response<APIModels.AddReferralResponse> response, Retrofit retrofit) {
                // A 200 whose body carries a non-null reason still counts as a failure, so the
                // server can refuse a referral without an error status.
                if (response.code() == 200 && response.body().reason == null) {
                    callback.onSuccess2();
                } else {
                    callback.onFailure(null);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    /**
     * Builds one call element describing a call event and posts it. The start and end flags mark
     * the phase of the event. A start report resets WorldPhone's call state and the cached audio
     * stats before anything is read. The XML elements appear in the order they are appended below,
     * and XML build errors go to callback.onFailure with the exception, with no request sent.
     */
    public void reportCallTransaction(String callId,
                                      String fromNumber,
                                      String toNumber,
                                      boolean app2app,
                                      boolean anonymous,
                                      int duration,
                                      String countryPrefix,
                                      boolean start,
                                      boolean end,
                                      boolean inbound,
                                      LinphoneCall call,
                                      final ResultCallback<APIModels.CallTransactionResponse> callback
    ) {

        String data = "";

        WorldPhone.getInstance().getAccountModel();

        // Clearing the cache here keeps statistics from an earlier call out of the first report of
        // a new one.
        if (start) {
            WorldPhone.getInstance().resetCallState();
            lastAudioStats = null;
        }

        try {
            // A fresh DOM is built for every report. Nothing from earlier XML survives between
            // calls except lastAudioStats.
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element rootElement = doc.createElement("call");
            doc.appendChild(rootElement);

            rootElement.appendChild(createTextElement(doc, "call_id", callId));
            rootElement.appendChild(createTextElement(doc, "from_number", fromNumber));
            rootElement.appendChild(createTextElement(doc, "to_number", toNumber));
            rootElement.appendChild(createTextElement(doc, "app2app", Boolean.toString(app2app)));
            rootElement.appendChild(createTextElement(doc, "anonymous", Boolean.toString(anonymous)));
            rootElement.appendChild(createTextElement(doc, "duration", Integer.toString(duration)));
            rootElement.appendChild(createTextElement(doc, "country_prefix", countryPrefix));
            // location carries WorldPhone's country currency value, the same one that
            // fetchAccountInfo and purchaseProduct send.
            rootElement.appendChild(createTextElement(doc, "location", WorldPhone.getInstance().getCountryCurrency()));
            // String.valueOf and Boolean.toString give the same text, so every flag goes out as
            // lowercase true or false.
            rootElement.appendChild(createTextElement(doc, "start", String.valueOf(start)));
            rootElement.appendChild(createTextElement(doc, "end", String.valueOf(end)));
            rootElement.appendChild(createTextElement(doc, "inbound", String.valueOf(inbound)));


            try {
                rootElement.appendChild(createTextElement(doc, "use_turn", String.valueOf(LinphoneManager.getLcIfManagerNotDestroyedOrNull().getUsedTurn(call))));
            } catch (Exception e) {
                // the TURN flag is left out when it can't be read
            }

            // The statistics element is appended whether or not stats exist, so the body always
            // contains the tag, possibly empty.
            Element statistics = createTextElement(doc, "statistics", "");
            LinphoneCallStats audioStats = call.getAudioStats();

            // Use the last one if there are none
            if (audioStats == null) {
                audioStats = lastAudioStats;
            }

            // When both the live stats and the cache are null, as on a start report before media
            // flows, statistics stays empty. Otherwise the chosen stats become the new cache, so a
            // later report with none repeats these figures.
            if (audioStats != null) {
                lastAudioStats = audioStats;

                try {
                    // Roaming is read from the platform TelephonyManager. Any exception on this
                    // line records false instead of dropping the element.
                    statistics.appendChild(createTextElement(doc, "roaming", String.valueOf(((TelephonyManager) WorldPhone.getInstance().getSystemService(Context.TELEPHONY_SERVICE)).isNetworkRoaming())));
                } catch (Exception err) {
                    statistics.appendChild(createTextElement(doc, "roaming", "false"));
                }
                // ping is read from the live call even when audioStats came from the cache.
                statistics.appendChild(createTextElement(doc, "ping", Integer.toString(call.getPingTime())));
                // Floats use Float.toString. A delay of 0.25 is written as 0.25, while values
                // below 0.001 switch to exponent form, so 0.0001 becomes 1.0E-4.
                statistics.appendChild(createTextElement(doc, "round_trip_delay", Float.toString(audioStats.getRoundTripDelay())));
                statistics.appendChild(createTextElement(doc, "mean_jitter_buffer", Float.toString(audioStats.getJitterBufferSize())));

                statistics.appendChild(createTextElement(doc, "max_jitter", Float.toString(audioStats.getMaxJitter())));
                statistics.appendChild(createTextElement(doc, "sender_jitter", Float.toString(audioStats.getSenderInterarrivalJitter())));
                statistics.appendChild(createTextElement(doc, "receiver_jitter", Float.toString(audioStats.getReceiverInterarrivalJitter())));

                statistics.appendChild(createTextElement(doc, "local_loss_rate", Float.toString(audioStats.getLocalLossRate())));
                statistics.appendChild(createTextElement(doc, "sender_loss_rate", Float.toString(audioStats.getSenderLossRate())));
                statistics.appendChild(createTextElement(doc, "ice_state", audioStats.getIceState().toString()));

                // The packet counters are longs written as plain decimal digits.
                statistics.appendChild(createTextElement(doc, "packet_sent", Long.toString(audioStats.getSentPackets())));
                statistics.appendChild(createTextElement(doc, "received_packets", Long.toString(audioStats.getReceivedPackets())));
                statistics.appendChild(createTextElement(doc, "sent", Long.toString(audioStats.getSent())));
                statistics.appendChild(createTextElement(doc, "hw_recv", Long.toString(audioStats.getHardwareReceived())));
                statistics.appendChild(createTextElement(doc, "recv", Long.toString(audioStats.getReceivedPackets())));

                statistics.appendChild(createTextElement(doc, "cum_packet_loss", Float.toString(audioStats.getLatePacketsCumulativeNumber())));
                statistics.appendChild(createTextElement(doc, "outoftime", Float.toString(audioStats.getLocalLateRate())));
                statistics.appendChild(createTextElement(doc, "discarded", Float.toString(audioStats.getLatePacketsCumulativeNumber())));
                // average_quality also reads the live call, not the cached stats.
                statistics.appendChild(createTextElement(doc, "average_quality", Float.toString(call.getAverageQuality())));
            }

            rootElement.appendChild(statistics);

            // termination holds the label of WorldPhone's current credit status. A failed earlier
            // transaction or purchased-products request may have set that status.
            rootElement.appendChild(createTextElement(doc, "termination", WorldPhone.getInstance().getCreditStatus().getLabel()));


            // An identity Transformer copies the DOM into text unchanged. By default it writes an
            // XML declaration and adds no indentation.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);
            data = writer.toString();
        } catch (ParserConfigurationException e) {
            callback.onFailure(e);
            return;
        } catch (TransformerException e) {
            callback.onFailure(e);
            return;
        }

        // The complete body is logged before it is sent, so the diagnostics log shows what the
        // server received.
        WorldPhone.getInstance().getDiagnostics().log("GANYMEDE" + data);

        // The body is sent as application/xml. The Accept header is separate and comes from
        // getApiMimeType.
        RequestBody call_data = RequestBody.create(MediaType.parse("application/xml"), data);


        // enqueue returns at once, so this method finishes before the server answers and the
        // callback runs later.
        this.api.callTransaction(
                Consts.getApiKeyV2(),
                WorldPhone.getInstance().getActiveAccount().getTokenHeader(),
                WorldPhone.getInstance().getDiagnostics().getApiMimeType(),
                call_data,
                "worldphone"
        ).enqueue(new Callback<APIModels.CallTransactionResponse>() {
            @Override
            public void onResponse(Response<APIModels.CallTransactionResponse> response, Retrofit retrofit) {
                // This reads callId from the enclosing method, so that parameter must never be
                // reassigned in the method body.
                WorldPhone.getInstance().getDiagnostics().log("GANYMEDE - Call Transaction Response Code: " + response.code() + " Call ID: " + callId);
                // Only 200 counts as success. Other statuses set an end reason through
                // setCreditStatus and then fail: 402 gives LowCredit, 500 and up give
                // ServerError, and 300 to 499 give BadCallTransaction. So 404 gives
                // BadCallTransaction, 503 gives ServerError, and 204 fails with no reason set.
                if (response.code() == 200) {
                    callback.onSuccess(response.body());
                } else {
                    if (response.code() == 402) {
                        WorldPhone.getInstance().setCreditStatus(Consts.CreditStatus.LowCredit);
                    } else if (response.code() >= 500) {
                        WorldPhone.getInstance().setCreditStatus(Consts.CreditStatus.ServerError);
                    } else if (response.code() >= 300) {
                        WorldPhone.getInstance().setCreditStatus(Consts.CreditStatus.BadCallTransaction);
                    }
                    callback.onFailure(null);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    /**
     * Replaces the account's mobile number. Authorization carries the IMSI rather than the token
     * header, and the caller's version goes out as the version query.
     */
    public void changeMobileNumber(String oldMobile, String newMobile, String version, final SimpleCallback callback) {
        this.api.changeMobileNumber(
                Consts.getApiKeyV2(),
                WorldPhone.getInstance().getActiveAccount().getImsi(),
                WorldPhone.getInstance().getDiagnostics().getApiMimeType(),
                oldMobile,
                newMobile,
                version,
                "worldphone"
        ).enqueue(new Callback<APIModels.DefaultResponse>() {
            @Override
            public void onResponse(Response<APIModels.DefaultResponse> response, Retrofit retrofit) {
                if (response.code() == 200) {
                    callback.onSuccess2();
                } else {
                    callback.onFailure(null);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(t);
            }
        });

    }

    /**
     * Charges a card token through the chargeStripe endpoint. Both outcomes are written to
     * diagnostics before the callback runs.
     */
    public void purchaseWithStripe(String stripeToken, float amount, String currency, String description, boolean debug, final SimpleCallback callback) {
        this.api
                .chargeStripe(
                        Consts.getApiKeyV2(),
                        WorldPhone.getInstance().getActiveAccount().getTokenHeader(),
                        WorldPhone.getInstance().getDiagnostics().getApiMimeType(),
                        stripeToken,
                        amount,
                        currency,
                        description,
                        debug,
                        "worldphone"
                ).enqueue(new Callback<APIModels.DefaultResponse>() {
            @Override
            public void onResponse(Response<APIModels.DefaultResponse> response, Retrofit retrofit) {

                // The status code is logged before the success check, so failed charges also leave
                // a log entry.
                WorldPhone.getInstance().getDiagnostics().log("Stripe Purchase Response code = " + response.code() + "\n" + response.toString());

                if (response.code() == 200) {
                    callback.onSuccess2();
                } else {
                    callback.onFailure(null);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                WorldPhone.getInstance().getDiagnostics().log("Purchase Failed\n" + t.getStackTrace().toString());
                callback.onFailure(t);
            }
        });
    }

    /**
     * Reports that the credit named by guid has been used. Only the status code decides the
     * outcome.
     */
    public void consumeCredit(String guid, final SimpleCallback callback) {
        this.api.consumeCredit(
                Consts.getApiKeyV2(),
                WorldPhone.getInstance().getActiveAccount().getTokenHeader(),
                WorldPhone.getInstance().getDiagnostics().getApiMimeType(),
                guid,
                "worldphone")
                .enqueue(new Callback<APIModels.DefaultResponse>() {
                    @Override
                    public void onResponse(Response<APIModels.DefaultResponse> response, Retrofit retrofit) {
                        if (response.code() == 200) {
                            callback.onSuccess2();
                        } else {
                            callback.onFailure(null);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        callback.onFailure(t);
                    }
                });
    }

    /**
     * Posts purchase XML to purchase_consumed. Unlike purchaseProduct, location here comes from
     * WorldPhone.getLocaleCountry(), and there are no country or gpa elements.
     */
    public void consumeProductPurchase(APIModels.Product product, String signature, String receipt, String sku, String androidId, final SimpleCallback callback) {
        WorldPhone.getInstance().getAccountModel();

        String data = "";
        try {
            Document doc = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder().newDocument();

            Element rootElement = doc.createElement("product");
            doc.appendChild(rootElement);

            Element prodid = doc.createElement("id");
            rootElement.appendChild(prodid);
            // product.id and product.basePrice come from the caller's Product, written in their
            // toString forms, so a price of 4.99 is sent as 4.99.
            prodid.setTextContent(Integer.toString(product.id));

            Element cost = doc.createElement("cost");
            rootElement.appendChild(cost);
            cost.setTextContent(Float.toString(product.basePrice));

            Element location = doc.createElement("location");
            rootElement.appendChild(location);
            location.setTextContent(WorldPhone.getInstance().getLocaleCountry());

            Element receiptTag = doc.createElement("receipt");
            rootElement.appendChild(receiptTag);
            receiptTag.setTextContent(receipt);

            Element skuTag = doc.createElement("sku");
            rootElement.appendChild(skuTag);
            skuTag.setTextContent(sku);

            Element androidIdTag = doc.createElement("android_id");
            rootElement.appendChild(androidIdTag);
            androidIdTag.setTextContent(androidId);

            Element signatureTag = doc.createElement("signature");
            rootElement.appendChild(signatureTag);
            signatureTag.setTextContent(signature);

            // Serialized the same way as the other builders, through an identity Transformer into
            // a String.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);
            data = writer.toString();

            // This runs inside the try, so nothing is logged when serialization throws.
            WorldPhone.getInstance().getDiagnostics().log("Purchase XML Verify : " + data);
        } catch (ParserConfigurationException e) {
        } catch (TransformerException e) {
        }

        RequestBody product_data = RequestBody.create(MediaType.parse("application/xml"), data);

        this.api
                .consumePurchase(
                        Consts.getApiKeyV2(),
                        WorldPhone.getInstance().getActiveAccount().getTokenHeader(),
                        WorldPhone.getInstance().getDiagnostics().getApiMimeType(),
                        product_data,
                        "worldphone"
                ).enqueue(new Callback<APIModels.DefaultResponse>() {
            @Override
            public void onResponse(Response<APIModels.DefaultResponse> response, Retrofit retrofit) {

                WorldPhone.getInstance().getDiagnostics().log("Purchase Response code = " + response.code() + "\n" + response.toString());

                if (response.code() == 200) {
                    callback.onSuccess2();
                } else {
                    callback.onFailure(null);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                WorldPhone.getInstance().getDiagnostics().log("Purchase Failed\n" + t.getStackTrace().toString());
                callback.onFailure(t);
            }
        });
    }

    /**
     * Sends the locally held credit balances and asks for account info. Each CreditManager amount
     * is divided by 60.0 and written as a double, so 90 becomes 1.5 and 120 becomes 2.0. The
     * parsed reply reaches the callback only on 200.
     */
    public void fetchAccountInfo(final ResultCallback<APIModels.AccountInfoResponse> callback) {
        String credit_data = "";
        CreditManager user = WorldPhone.getInstance().getAccountModel();
        // The default time zone applies. The stamp has no zone offset and no milliseconds, so the
        // server receives device-local time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        // getUltimateRenewalTime is used as epoch milliseconds to set the calendar that
        // ultimatePlanExpiry formats.
        calendar.setTimeInMillis(user.getUltimateRenewalTime());

        try {
            Document doc = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder().newDocument();
            Element rootElement = doc.createElement("credit");
            doc.appendChild(rootElement);

            Element freeMinutes = doc.createElement("freeMinutes");
            rootElement.appendChild(freeMinutes);
            // Converting to double before dividing keeps the fraction, where integer division
            // would turn 90 into 1.
            double freeMinutesPlan = Double.valueOf(user.getBonusMinutes()) / 60.0;
            freeMinutes.setTextContent(String.valueOf(freeMinutesPlan));

            Element paidMinutes = doc.createElement("paidMinutes");
            rootElement.appendChild(paidMinutes);
            double payMin = Double.valueOf(user.getMinutes()) / 60.0;
            paidMinutes.setTextContent(String.valueOf(payMin));

            Element ultimateminutes = doc.createElement("ultimatePlanMinutes");
            rootElement.appendChild(ultimateminutes);
            double ultMin = Double.valueOf(user.getExtraMinutes()) / 60.0;
            ultimateminutes.setTextContent(String.valueOf(ultMin));

            Element ultimateexpiry = doc.createElement("ultimatePlanExpiry");
            rootElement.appendChild(ultimateexpiry);
            ultimateexpiry.setTextContent(sdf.format(calendar.getTime()));

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);
            credit_data = writer.toString();
        } catch (ParserConfigurationException e) {
        } catch (TransformerException e) {
        }

        RequestBody credit_body = RequestBody.create(MediaType.parse("application/xml"), credit_data);

        // The country currency goes out as the location query, next to the credit XML body.
        this.api
                .getAccountInfo(
                        Consts.getApiKeyV2(),
                        WorldPhone.getInstance().getActiveAccount().getTokenHeader(),
                        WorldPhone.getInstance().getDiagnostics().getApiMimeType(),
                        WorldPhone.getInstance().getCountryCurrency(),
                        credit_body,
                        "worldphone"
                ).enqueue(new Callback<APIModels.AccountInfoResponse>() {
            @Override
            public void onResponse(Response<APIModels.AccountInfoResponse> response, Retrofit retrofit) {
                if (response.code() == 200) {
                    callback.onSuccess(response.body());
                } else {
                    callback.onFailure(null);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    /**
     * Lists products for the given currency, with language taken from WorldPhone.getLocale(). On
     * 200 the parsed GetProductsResponse goes to the callback.
     */
    public void fetchProducts(String currency, final ResultCallback<APIModels.GetProductsResponse> callback) {
        this.api
                .getProducts(
                        Consts.getApiKeyV2(),
                        WorldPhone.getInstance().getActiveAccount().getTokenHeader(),
                        WorldPhone.getInstance().getDiagnostics().getApiMimeType(),
                        currency,
                        WorldPhone.getInstance().getLocale(),
                        "worldphone"
                ).enqueue(new Callback<APIModels.GetProductsResponse>() {
            @Override
            public void onResponse(Response<APIModels.GetProductsResponse> response, Retrofit retrofit) {
                if (response.code() == 200) {
                    callback.onSuccess(response.body());
                } else {
                    callback.onFailure(null);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    /**
     * Asks for the products already bought for the current country currency.
     */
    public void fetchPurchasedProducts(final ResultCallback<APIModels.GetPurchasedProductsResponse> callback) {
        // With an empty currency, the method returns without sending a request and without calling
        // either callback method.
        if (!WorldPhone.getInstance().getCountryCurrency().isEmpty()) {
            Call<APIModels.GetPurchasedProductsResponse> call = this.api
                    .getPurchasedProducts(
                            Consts.getApiKeyV2(),
                            WorldPhone.getInstance().getActiveAccount().getTokenHeader(),
                            WorldPhone.getInstance().getDiagnostics().getApiMimeType(),
                            WorldPhone.getInstance().getCountryCurrency(),
                            "worldphone"
                    );

            // Logged after the Call is built but before it is queued.
            WorldPhone.getInstance().getDiagnostics().log("GANYMEDE " + " - Currency " + WorldPhone.getInstance().getCountryCurrency());

            call.enqueue(new Callback<APIModels.GetPurchasedProductsResponse>() {
                @Override
                public void onResponse(Response<APIModels.GetPurchasedProductsResponse> response, Retrofit retrofit) {


                    if (response.code() == 200) {
                        WorldPhone.getInstance().getDiagnostics().log("GPP Success");
                        callback.onSuccess(response.body());
                    } else {
                        // Same mapping as reportCallTransaction for 402 and for 500 and above.
                        // Other codes, such as 404, leave the credit status unchanged here.
                        if (response.code() == 402) {
                            WorldPhone.getInstance().setCreditStatus(Consts.CreditStatus.LowCredit);
                        } else if (response.code() >= 500) {
                            WorldPhone.getInstance().setCreditStatus(Consts.CreditStatus.ServerError);
                        }
                        // The failure log also records the active account's type name next to the
                        // status code.
                        WorldPhone.getInstance().getDiagnostics().log("GPP Failed Error code: " + response.code() + " Account Type: " + WorldPhone.getInstance().getActiveAccount().getAccountType().name());
                        callback.onFailure(null);
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    callback.onFailure(t);
                }
            });

        }
    }

    /**
     * Logs a user in. Only 200 versus any other status reaches the caller; the DefaultResponse
     * body is not passed on.
     */
    public void loginUser(String username, String password, final SimpleCallback callback) {
        this.api
                .loginUser(
                        Consts.getApiKeyV2(),
                        WorldPhone.getInstance().getActiveAccount().getTokenHeader(),
                        WorldPhone.getInstance().getDiagnostics().getApiMimeType(),
                        username,
                        password,
                        "worldphone"
                ).enqueue(new Callback<APIModels.DefaultResponse>() {
            @Override
            public void onResponse(Response<APIModels.DefaultResponse> response, Retrofit retrofit) {
                if (response.code() == 200) {
                    callback.onSuccess2();
                } else {
                    callback.onFailure(null);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    /**
     * Builds the purchase XML and posts it. The elements run id, cost, location, receipt, sku,
     * android_id, signature, country, gpa. location is the country currency, and country is the
     * caller's alt_location.
     */
    public void purchaseProduct(APIModels.Product product, String signature, String receipt, String sku, String gpa, String androidId, String alt_location, final SimpleCallback callback) {

        String product_data = "";

        WorldPhone.getInstance().getAccountModel();
        // Read once before the XML is built, so location reflects the value at the time of the
        // call.
        String location = WorldPhone.getInstance().getCountryCurrency();


        try {
            Document doc = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder().newDocument();
            Element rootElement = doc.createElement("product");
            doc.appendChild(rootElement);

            Element prodid = doc.createElement("id");
            rootElement.appendChild(prodid);
            prodid.setTextContent(Integer.toString(product.id));

            Element cost = doc.createElement("cost");
            rootElement.appendChild(cost);
            cost.setTextContent(Float.toString(product.basePrice));

            Element locationTag = doc.createElement("location");
            rootElement.appendChild(locationTag);
            locationTag.setTextContent(location);

            Element receiptTag = doc.createElement("receipt");
            rootElement.appendChild(receiptTag);
            receiptTag.setTextContent(receipt);

            Element skuTag = doc.createElement("sku");
            rootElement.appendChild(skuTag);
            skuTag.setTextContent(sku);

            Element androidIdTag = doc.createElement("android_id");
            rootElement.appendChild(androidIdTag);
            androidIdTag.setTextContent(androidId);

            Element signatureTag = doc.createElement("signature");
            rootElement.appendChild(signatureTag);
            signatureTag.setTextContent(signature);

            // alt_location is written as given. A null sets no text and leaves an empty country
            // element.
            Element countryTag = doc.createElement("country");
            rootElement.appendChild(countryTag);
            countryTag.setTextContent(alt_location);

            Element gpaTag = doc.createElement("gpa");
            rootElement.appendChild(gpaTag);
            // A null or empty gpa is replaced by the GPA_MISSING marker, so this element always
            // has text.
            gpaTag.setTextContent(gpa == null || gpa.isEmpty() ? "GPA_MISSING" : gpa);

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);
            product_data = writer.toString();
        } catch (ParserConfigurationException e) {
        } catch (TransformerException e) {
        }

        // This runs outside the try, so the log line appears even when building the XML threw.
        WorldPhone.getInstance().getDiagnostics().log("Purchase XML: " + product_data);

        RequestBody product_blob = RequestBody.create(MediaType.parse("application/xml"), product_data);

        this.api
                .purchase(
                        Consts.getApiKeyV2(),
                        WorldPhone.getInstance().getActiveAccount().getTokenHeader(),
                        WorldPhone.getInstance().getDiagnostics().getApiMimeType(),
                        product_blob,
                        "worldphone"
                ).enqueue(new Callback<APIModels.DefaultResponse>() {
            @Override
            public void onResponse(Response<APIModels.DefaultResponse> response, Retrofit retrofit) {

                WorldPhone.getInstance().getDiagnostics().log("Purchase Response code = " + response.code() + "\n" + response.toString());

                if (response.code() == 200) {
                    callback.onSuccess2();
                } else {
                    callback.onFailure(null);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                WorldPhone.getInstance().getDiagnostics().log("Purchase Failed\n" + t.getStackTrace().toString());
                callback.onFailure(t);
            }
        });
    }

    /**
     * Registers credentials with the same form-encoded layout and header set as loginUser.
     */
    public void registerUser(String username, String password, final SimpleCallback callback) {
        this.api.registerUser(
                Consts.getApiKeyV2(),
                WorldPhone.getInstance().getActiveAccount().getTokenHeader(),
                WorldPhone.getInstance().getDiagnostics().getApiMimeType(),
                username,
                password,
                "worldphone"
        ).enqueue(new Callback<APIModels.DefaultResponse>() {
            @Override
            public void onResponse(Response<APIModels.DefaultResponse> response, Retrofit retrofit) {
                if (response.code() == 200) {
                    callback.onSuccess2();
                } else {
                    callback.onFailure(null);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    /**
     * Releases a number and reports at most one ReleaseNumberStatus to the caller.
     */
    public void releaseNumber(String number, final ResultCallback<APIModels.ReleaseNumberStatus> callback) {
        this.api.releaseNumber(
                Consts.getApiKeyV2(),
                WorldPhone.getInstance().getActiveAccount().getTokenHeader(),
                WorldPhone.getInstance().getDiagnostics().getApiMimeType(),
                number,
                "worldphone"
        ).enqueue(new Callback<APIModels.ReleaseNumberResponse>() {
            @Override
            public void onResponse(Response<APIModels.ReleaseNumberResponse> response, Retrofit retrofit) {
                if (response.code() == 200) {
                    // The first status in the body, or null when it holds none.
                    List<APIModels.ReleaseNumberStatus> result = response.body() == null ? null : response.body().result;
                    // On a 200, onSuccess can therefore receive null, so callers must handle a
                    // null status on the success path too.
                    callback.onSuccess(result == null || result.isEmpty() ? null : result.get(0));
                } else {
                    callback.onFailure(null);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    /**
     * Authorization carries the IMSI, as in changeMobileNumber. This is a GET with no body.
     */
    public void requestVoiceVerification(final SimpleCallback callback) {
        this.api.requestVoiceVerification(
                Consts.getApiKeyV2(),
                WorldPhone.getInstance().getActiveAccount().getImsi(),
                WorldPhone.getInstance().getDiagnostics().getApiMimeType(),
                "worldphone"
        ).enqueue(new Callback<APIModels.DefaultResponse>() {
            @Override
            public void onResponse(Response<APIModels.DefaultResponse> response, Retrofit retrofit) {
                if (response.code() == 200) {
                    callback.onSuccess2();
                } else {
                    callback.onFailure(null);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    /**
     * Same headers as requestVoiceVerification: the IMSI is sent as Authorization. Only 200
     * counts as success.
     */
    public void resendVerificationToken(final SimpleCallback callback) {
        this.api.resendVerificationToken(
                Consts.getApiKeyV2(),
                WorldPhone.getInstance().getActiveAccount().getImsi(),
                WorldPhone.getInstance().getDiagnostics().getApiMimeType(),
                "worldphone"
        ).enqueue(new Callback<APIModels.DefaultResponse>() {
            @Override
            public void onResponse(Response<APIModels.DefaultResponse> response, Retrofit retrofit) {
                if (response.code() == 200) {
                    callback.onSuccess2();
                } else {
                    callback.onFailure(null);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    /**
     * Fetches the referral credits for the active account.
     */
    public void retrieveCredit(final ResultCallback<List<APIModels.ReferralCredit>> callback) {
        this.api.retrieveCredit(
                Consts.getApiKeyV2(),
                WorldPhone.getInstance().getActiveAccount().getTokenHeader(),
                WorldPhone.getInstance().getDiagnostics().getApiMimeType(),
                "worldphone"
        ).enqueue(new Callback<APIModels.RetrieveCreditResponse>() {
            @Override
            public void onResponse(Response<APIModels.RetrieveCreditResponse> response, Retrofit retrofit) {
                if (response.code() == 200) {
                    // The credits list from the parsed body is passed on without copying or
                    // filtering.
                    callback.onSuccess(response.body().credits);
                } else {
                    callback.onFailure(null);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    /**
     * Registers the device. It reads nothing from the active account, sends no Authorization, and
     * carries both API keys.
     */
    public void signUp(String imsi, String mobileNumber, String version, String mac, String token, final ResultCallback<APIModels.SignupResponse> callback) {
        // The arguments follow NorwoodApi.signUp's parameter order, with the mime type first.
        // device_type is fixed to android.
        this.api.signUp(
                WorldPhone.getInstance().getDiagnostics().getApiMimeType(),
                Consts.getApiKeyV2(),
                Consts.getApiKeyV1(),
                imsi,
                mobileNumber,
                version,
                mac,
                token,
                "android",
                "worldphone"
        ).enqueue(new Callback<APIModels.SignupResponse>() {
            @Override
            public void onResponse(Response<APIModels.SignupResponse> response, Retrofit retrofit) {
                // The parsed SignupResponse goes to the caller only on 200.
                if (response.code() == 200) {
                    callback.onSuccess(response.body());
                } else {
                    callback.onFailure(null);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(t);
            }
        });
    }

}
