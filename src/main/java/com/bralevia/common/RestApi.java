/*
 * Builds the request addresses for the app's web service. Each static method joins a fixed base
 * address with an endpoint file name and adds its arguments as query parameters. It then adds an
 * hkey parameter computed by joining a subset of those arguments with "|", appending SecureKey and
 * passing the result to Utility.md5. No method sends anything: each returns an android.net.Uri
 * that the caller must request itself. The methods share only the static base address, key and
 * parameter-name fields and keep no state between calls, so their order does not matter. Which
 * values enter the hash, and in what order, differs per method and need not match the query order.
 */
package com.bralevia.common;

import android.net.Uri;

public class RestApi {

    /**
     * Base address for every endpoint. It ends with "/", so URL + "login.php" yields
     * ".../niche_ws/v2/login.php" with no extra separator.
     */
    private static String URL = "http://slambook.example/niche_ws/v2/";
    // Shared key appended to every request's values; the MD5 of the result is sent as the hkey parameter
    private static String SecureKey ="YOUR_SECURE_KEY";

    public static String IMAGE_PREFIX = "http://slambook.example/niche_ws/uploadedimages/";
    /**
     * Query parameter names shared by the builders. Renaming one changes the key sent by every
     * method that uses it. Endpoint-specific names such as fbids, fid and nid are declared locally
     * inside their methods instead.
     */
    private static String PARAM_HKEY = "hkey";
    private static String PARAM_APP_VER = "appver";
    private static String PARAM_USER_NAME = "uname";
    private static String PARAM_USER_ID = "uid";
    private static String PARAM_SENDER_ID = "sid";
    private static String PARAM_USER_FIRSTNAME = "fname";
    private static String PARAM_USER_LASTNAME = "lname";
    private static String PARAM_USER_EMAIL = "uemail";
    private static String PARAM_USER_PASSWORD = "upass";
    private static String PARAM_USER_QUESTION = "uques";
    private static String PARAM_USER_FACEBOOK_ID = "fbid";
    private static String PARAM_USER_GOOGLE_ID = "gid";
    private static String PARAM_PUSH_KEY = "pkey";
    private static String PARAM_QUESTION_TEXT = "qtext";
    private static String PARAM_QUESTION_TYPE = "qtype";
    private static String PARAM_ANSWER = "ans";
    private static String PARAM_USER_ANSWER = "uans";
    private static String PARAM_USER_NUMBERS = "unums";
    private static String PARAM_USER_PHONE = "phone";
    private static String PARAM_DEVICE_TYPE = "device_type";

    /**
     * Hashes first name, last name, Facebook id, Google id, email and device type, in that order.
     * In the query, email comes before the ids. pkey and appVer are sent but not hashed, so they
     * can change without changing hkey. This uses the same endpoint file as register but sends a
     * different parameter set.
     */
    public final static Uri registerViaFbAndGoogle(String ufirstname, String ulastname, String uemail,String fbid,String gid,String pkey,String device_type,String appVer){
        String REGISTER_URL="registration.php";
        // The hash covers the raw values, and appendQueryParameter percent-encodes them only in
        // the built query: "a b" is hashed as "a b" but sent as "a%20b". Java concatenation turns
        // a null argument into the text "null" inside the hash string.
        String secureHash=ufirstname+"|"+ ulastname+"|"+ fbid +"|"+ gid +"|"+ uemail+"|"+device_type+"|"+SecureKey;
        Uri.Builder urlBuilder= Uri.parse(URL+REGISTER_URL).buildUpon()
                .appendQueryParameter(PARAM_USER_FIRSTNAME, ufirstname)
                .appendQueryParameter(PARAM_USER_LASTNAME, ulastname)
                .appendQueryParameter(PARAM_USER_EMAIL, uemail)
                .appendQueryParameter(PARAM_USER_FACEBOOK_ID, fbid)
                .appendQueryParameter(PARAM_USER_GOOGLE_ID, gid)
                .appendQueryParameter(PARAM_DEVICE_TYPE, device_type)
                .appendQueryParameter(PARAM_PUSH_KEY, pkey)
                .appendQueryParameter(PARAM_APP_VER, appVer)
                .appendQueryParameter(PARAM_HKEY, Utility.md5(secureHash))
                ;
    return urlBuilder.build();
}

    /**
     * Hashes first name, last name, email, password and device type. pkey and appVer go into the
     * query but not into the hash.
     */
    public final static Uri registerViaEmail(String ufirstname, String ulastname, String uemail,String password,String pkey,String device_type,String appVer){
        String REGISTER_URL="normal_registration.php";
        String secureHash=ufirstname+"|"+ ulastname+"|"+ uemail+"|"+password+"|"+device_type+"|"+SecureKey;
        Uri.Builder urlBuilder= Uri.parse(URL+REGISTER_URL).buildUpon()
                .appendQueryParameter(PARAM_USER_FIRSTNAME, ufirstname)
                .appendQueryParameter(PARAM_USER_LASTNAME, ulastname)
                .appendQueryParameter(PARAM_USER_EMAIL, uemail)
                .appendQueryParameter(PARAM_USER_PASSWORD, password)
                .appendQueryParameter(PARAM_DEVICE_TYPE, device_type)
                .appendQueryParameter(PARAM_PUSH_KEY, pkey)
                .appendQueryParameter(PARAM_APP_VER, appVer)
                .appendQueryParameter(PARAM_HKEY, Utility.md5(secureHash))
                ;
        return urlBuilder.build();
    }
    public static Uri checkEmailAndPhone(String email,String phone){
        String CHECK_EMAIL_PHONE_URL="check_email_phone.php";
        String secureHash=phone +"|"+email +"|"+SecureKey;
        Uri.Builder urlBuilder= Uri.parse(URL+CHECK_EMAIL_PHONE_URL).buildUpon()
                .appendQueryParameter(PARAM_USER_EMAIL, email)
                .appendQueryParameter(PARAM_USER_PHONE, phone)
                .appendQueryParameter(PARAM_HKEY, Utility.md5(secureHash));
        return urlBuilder.build();
    }

    /**
     * Only the email enters the hash; appVer travels unhashed.
     */
    public static Uri forgotPassword(String email,String appVer){
        String FORGOT_PASSWORD_URL="forgotpass.php";
        String secureHash=email +"|"+SecureKey;
        Uri.Builder urlBuilder= Uri.parse(URL+FORGOT_PASSWORD_URL).buildUpon()
                .appendQueryParameter(PARAM_USER_EMAIL, email)
                .appendQueryParameter(PARAM_APP_VER, appVer)
                .appendQueryParameter(PARAM_HKEY, Utility.md5(secureHash));
        return urlBuilder.build();
    }
    /**
     * Shares registration.php with registerViaFbAndGoogle but sends uname, phone and password. It
     * omits first and last name, device type, push key and app version. All six arguments are
     * hashed in argument order.
     */
    public static Uri register(String uname,String uemail,String uphone,String pwd, String ufbid, String ugid){
        String REGISTER_URL="registration.php";
        String secureHash=uname+"|"+uemail+"|"+uphone+"|"+pwd+"|"+ufbid+"|"+ugid+"|"+SecureKey;
        Uri.Builder urlBuilder= Uri.parse(URL+REGISTER_URL).buildUpon()
                .appendQueryParameter(PARAM_USER_NAME, uname)
                .appendQueryParameter(PARAM_USER_EMAIL, uemail)
                .appendQueryParameter(PARAM_USER_PHONE, uphone)
                .appendQueryParameter(PARAM_USER_PASSWORD, pwd)
                .appendQueryParameter(PARAM_USER_FACEBOOK_ID, ufbid)
                .appendQueryParameter(PARAM_USER_GOOGLE_ID, ugid)
                .appendQueryParameter(PARAM_HKEY, Utility.md5(secureHash));
        return urlBuilder.build();
    }
    public final static Uri login(String uemail,String upass,String appVer,String device_type){
        String LOGIN_URL="login.php";
        String secureHash = uemail+"|"+upass+"|"+device_type+"|"+SecureKey;
        Uri.Builder urlBuilder= Uri.parse(URL+LOGIN_URL).buildUpon()
                .appendQueryParameter(PARAM_USER_EMAIL, uemail)
                .appendQueryParameter(PARAM_USER_PASSWORD, upass)
                .appendQueryParameter(PARAM_DEVICE_TYPE,device_type)
                .appendQueryParameter(PARAM_APP_VER, appVer)
                .appendQueryParameter(PARAM_HKEY, Utility.md5(secureHash));
        return urlBuilder.build();
    }
    /**
     * The hash order is user id, email, password, Facebook id, Google id, while the query puts the
     * ids before email and password. Reordering the hash string changes hkey even if the query
     * stays identical.
     */
    public static Uri linkAccount(String userId, String email,String pwd, String fbId,String gid){
        String LINK_ACCOUNT_URL="social_login.php";
        String secureHash=userId+"|"+email+"|"+pwd+"|"+fbId+"|"+gid+"|"+SecureKey;
        Uri.Builder urlBuilder= Uri.parse(URL+LINK_ACCOUNT_URL).buildUpon()
                .appendQueryParameter(PARAM_USER_ID, userId)
                .appendQueryParameter(PARAM_USER_FACEBOOK_ID, fbId)
                .appendQueryParameter(PARAM_USER_GOOGLE_ID, gid)
                .appendQueryParameter(PARAM_USER_EMAIL, email)
                .appendQueryParameter(PARAM_USER_PASSWORD, pwd)
                .appendQueryParameter(PARAM_HKEY, Utility.md5(secureHash));
        return urlBuilder.build();
    }
    /**
     * Sends only the push key and its hash; no user id is attached here.
     */
    public final static Uri addPushKey(String pkey){
        String ADD_PUSH_KEY="pushnotification.php";
        String secureHash = pkey+"|"+SecureKey;
        Uri.Builder urlBuilder= Uri.parse(URL+ADD_PUSH_KEY).buildUpon()
                .appendQueryParameter(PARAM_PUSH_KEY, pkey)
                .appendQueryParameter(PARAM_HKEY, Utility.md5(secureHash));
        return urlBuilder.build();
    }
    /**
     * The hash input is SecureKey alone, so hkey is the same for every userId and appVer.
     * getQuestionForUser, by contrast, hashes userId as well.
     */
    public final static Uri getQuestion(String userId, String appVer){
        String GET_QUESTION_URL="getquestions.php";
        String secureHash =SecureKey;
        Uri.Builder urlBuilder= Uri.parse(URL+GET_QUESTION_URL).buildUpon()
                .appendQueryParameter(PARAM_USER_ID, userId)
                .appendQueryParameter(PARAM_APP_VER, appVer)
                .appendQueryParameter(PARAM_HKEY, Utility.md5(secureHash));
        return urlBuilder.build();
    }

    public final static Uri getQuestionForUser(String userId, String appVer){
        String GET_QUESTION_URL="getQuestionsForUser.php";
        String secureHash = userId+"|"+SecureKey;
        Uri.Builder urlBuilder= Uri.parse(URL+GET_QUESTION_URL).buildUpon()
                .appendQueryParameter(PARAM_USER_ID, userId)
                .appendQueryParameter(PARAM_APP_VER, appVer)
                .appendQueryParameter(PARAM_HKEY, Utility.md5(secureHash));
        return urlBuilder.build();
    }

    /**
     * Question text, type and answer are hashed exactly as passed, before encoding; appVer is left
     * out of the hash.
     */
    public final static Uri addNewQuestion(String userId, String qtext,String qtype,String ans,String appVer){
        String SUBMIT_QUESTION_URL="submitquestion.php";
        String secureHash =userId+"|"+qtext+"|"+qtype+"|"+ans+"|"+SecureKey;
        Uri.Builder urlBuilder= Uri.parse(URL+SUBMIT_QUESTION_URL).buildUpon()
                .appendQueryParameter(PARAM_USER_ID, userId)
                .appendQueryParameter(PARAM_QUESTION_TEXT, qtext)
                .appendQueryParameter(PARAM_QUESTION_TYPE, qtype)
                .appendQueryParameter(PARAM_ANSWER, ans)
                .appendQueryParameter(PARAM_APP_VER, appVer)
                .appendQueryParameter(PARAM_HKEY, Utility.md5(secureHash));
        return urlBuilder.build();
    }
    /**
     * uques is a single string value hashed verbatim, so any change in its text changes hkey.
     */
    public final static Uri saveQuestion(String userId, String uques, String appVer){
        String UPDATE_USER_QUESTIONS_URL="user_ques_update.php";
        String secureHash =userId+"|"+uques+"|"+SecureKey;
        Uri.Builder urlBuilder= Uri.parse(URL+UPDATE_USER_QUESTIONS_URL).buildUpon()
                        .appendQueryParameter(PARAM_USER_ID, userId)
                        .appendQueryParameter(PARAM_USER_QUESTION, uques)
                        .appendQueryParameter(PARAM_APP_VER, appVer)
                        .appendQueryParameter(PARAM_HKEY, Utility.md5(secureHash));
        return urlBuilder.build();
    }

    /**
     * getMySlambookUsers and getSlamsFilledByMeUsers build the same shape of request: uid and
     * appver, with an hkey over userId. They differ only in the endpoint file.
     */
    public final static Uri getMySlambookUsers(String userId, String appVer){
        String GET_MY_SLAMBOOK_USERS_URL="getMySlambookUsers.php";
        String secureHash = userId+"|"+SecureKey;
        Uri.Builder urlBuilder= Uri.parse(URL+GET_MY_SLAMBOOK_USERS_URL).buildUpon()
                .appendQueryParameter(PARAM_USER_ID, userId)
                .appendQueryParameter(PARAM_APP_VER, appVer)
                .appendQueryParameter(PARAM_HKEY, Utility.md5(secureHash));
        return urlBuilder.build();
    }

    /**
     * Hashes user id then sender id, matching the query order. getSlamsFilledByMeDetail does the
     * same against its own endpoint.
     */
    public final static Uri getMySlambookDetail(String userId, String senderId, String appVer){
        String GET_MY_SLAMBOOK_DETAIL_URL="getMySlambookDetail.php";
        String secureHash = userId+"|"+senderId+"|"+SecureKey;
        Uri.Builder urlBuilder= Uri.parse(URL+GET_MY_SLAMBOOK_DETAIL_URL).buildUpon()
                .appendQueryParameter(PARAM_USER_ID, userId)
                .appendQueryParameter(PARAM_SENDER_ID,senderId)
                .appendQueryParameter(PARAM_APP_VER, appVer)
                .appendQueryParameter(PARAM_HKEY, Utility.md5(secureHash));
        return urlBuilder.build();
    }

    public final static Uri getSlamsFilledByMeUsers(String userId, String appVer){
        String GET_SLAMS_FILLED_BY_ME_USERS_URL="getSlamsFilledByMeUsers.php";
        String secureHash = userId+"|"+SecureKey;
        Uri.Builder urlBuilder= Uri.parse(URL+GET_SLAMS_FILLED_BY_ME_USERS_URL).buildUpon()
                .appendQueryParameter(PARAM_USER_ID, userId)
                .appendQueryParameter(PARAM_APP_VER, appVer)
                .appendQueryParameter(PARAM_HKEY, Utility.md5(secureHash));
        return urlBuilder.build();
    }

    public final static Uri getSlamsFilledByMeDetail(String userId, String senderId, String appVer){
        String GET_SLAMS_FILLED_BY_ME_DETAIL_URL="getSlamsFilledByMeDetail.php";
        String secureHash = userId+"|"+senderId+"|"+SecureKey;
        Uri.Builder urlBuilder= Uri.parse(URL+GET_SLAMS_FILLED_BY_ME_DETAIL_URL).buildUpon()
                .appendQueryParameter(PARAM_USER_ID, userId)
                .appendQueryParameter(PARAM_SENDER_ID, senderId)
                .appendQueryParameter(PARAM_APP_VER, appVer)
                .appendQueryParameter(PARAM_HKEY, Utility.md5(secureHash));
        return urlBuilder.build();
    }


    /**
     * Here the sender id comes first in both hash and query, the reverse of getMySlambookDetail
     * and doWow, where the user id leads.
     */
    public final static Uri getQuestions(String reqSenderId, String appUserId, String appVer){
        String USER_QUESTIONS_URL = "userquestions.php";
        String secureHash = reqSenderId+"|"+appUserId+"|"+SecureKey;
        Uri.Builder urlBuilder = Uri.parse(URL + USER_QUESTIONS_URL).buildUpon()
                .appendQueryParameter(PARAM_SENDER_ID,reqSenderId)
                .appendQueryParameter(PARAM_USER_ID,appUserId)
                .appendQueryParameter(PARAM_APP_VER,appVer)
                .appendQueryParameter(PARAM_HKEY,Utility.md5(secureHash));
        return urlBuilder.build();
    }
    /**
     * The whole answer JSON string is one query value and is hashed verbatim. Two JSON texts with
     * the same content but different spacing or key order therefore give different hkey values.
     * Because it sits in the URL query, the URL grows with the answer's length.
     */
    public final static Uri submitAnswer(String answerJSON){
        String USER_ANSWERS_URL = "useranswers.php";
        String secureHash = answerJSON+"|"+SecureKey;
        Uri.Builder urlBuilder = Uri.parse(URL + USER_ANSWERS_URL).buildUpon()
                .appendQueryParameter(PARAM_USER_ANSWER,answerJSON)
                .appendQueryParameter(PARAM_HKEY,Utility.md5(secureHash));
        return urlBuilder.build();
    }

    /**
     * emailAddresses is sent as one uemail value, however many addresses the string holds, and is
     * hashed as that one string.
     */
    public final static Uri sendEmail(String userId, String userName, String emailAddresses){
        String SEND_EMAIL_URL = "sendemail.php";
        String secureHash = userId+"|"+userName+"|"+emailAddresses+"|"+SecureKey;
        Uri.Builder urlBuilder = Uri.parse(URL + SEND_EMAIL_URL).buildUpon()
                .appendQueryParameter(PARAM_USER_ID,userId)
                .appendQueryParameter(PARAM_USER_NAME,userName)
                .appendQueryParameter(PARAM_USER_EMAIL,emailAddresses)
                .appendQueryParameter(PARAM_HKEY,Utility.md5(secureHash));
        return urlBuilder.build();
    }

    /**
     * userFbId is sent as fbid but left out of the hash, which covers user id, name and the fbids
     * string. fb_ids is a single string carried under a parameter name declared only here.
     */
    public final static Uri sendFriendJoinedNotification(String user_id, String userFbId,String userName, String fb_ids){
        String SEND_JOIN_NOTIFICATION_URL = "send_join_notification.php";
        String PARAM_MULTIPLE_FB_IDS = "fbids";
        String secureHash = user_id +"|" +userName +"|" +fb_ids +"|"+SecureKey;
        Uri.Builder urlBuilder = Uri.parse(URL +SEND_JOIN_NOTIFICATION_URL).buildUpon()
                .appendQueryParameter(PARAM_USER_ID,user_id)
                .appendQueryParameter(PARAM_USER_FACEBOOK_ID,userFbId)
                .appendQueryParameter(PARAM_USER_NAME, userName)
                .appendQueryParameter(PARAM_MULTIPLE_FB_IDS,fb_ids)
                .appendQueryParameter(PARAM_HKEY, Utility.md5(secureHash));
        return urlBuilder.build();
    }

    /**
     * Sends only the user id and hkey, with no appver.
     */
    public final static Uri getFeedList(String user_id){
        String GET_FEED_LIST_URL = "getFeedList.php";
        String secureHash = user_id +"|"+SecureKey;
        Uri.Builder urlBuilder = Uri.parse(URL +GET_FEED_LIST_URL).buildUpon()
                .appendQueryParameter(PARAM_USER_ID,user_id)
                .appendQueryParameter(PARAM_HKEY, Utility.md5(secureHash));
        return urlBuilder.build();
    }
    /**
     * The fid parameter name is local to this method, like nid in deleteNotification.
     */
    public final static Uri getFeedDetail(String feedId){
        String PARAM_FEED_ID="fid";
        String GET_FEED_DETAIL_URL = "getFeedDetail.php";
        String secureHash = feedId +"|"+SecureKey;
        Uri.Builder urlBuilder = Uri.parse(URL +GET_FEED_DETAIL_URL).buildUpon()
                .appendQueryParameter(PARAM_FEED_ID,feedId)
                .appendQueryParameter(PARAM_HKEY, Utility.md5(secureHash));
        return urlBuilder.build();

    }
    public final static Uri deleteNotification(String nid){
        String PARAM_NOTIFICATION_ID="nid";
        String DELETE_NOTIFICATION_URL = "deleteNotification.php";
        String secureHash = nid +"|"+SecureKey;
        Uri.Builder urlBuilder = Uri.parse(URL +DELETE_NOTIFICATION_URL).buildUpon()
                .appendQueryParameter(PARAM_NOTIFICATION_ID,nid)
                .appendQueryParameter(PARAM_HKEY, Utility.md5(secureHash));
        return urlBuilder.build();
    }

    public final static Uri getEmailRequests(String emailId){
        String GET_EMAIL_REQUESTS = "getEmailRequests.php";
        String secureHash = emailId +"|"+SecureKey;
        Uri.Builder urlBuilder = Uri.parse(URL +GET_EMAIL_REQUESTS).buildUpon()
                .appendQueryParameter(PARAM_USER_EMAIL,emailId)
                .appendQueryParameter(PARAM_HKEY, Utility.md5(secureHash));
        return urlBuilder.build();
    }

    /**
     * The hash takes email before sender id, while the query sends uid first. reqSenderId is sent
     * under the uid name.
     */
    public final static Uri deleteEmailRequest(String reqSenderId,String emailId){
        String DELETE_EMAIL_REQUEST_URL = "delete_email_request.php";
        String secureHash = emailId +"|"+reqSenderId+"|"+SecureKey;
        Uri.Builder urlBuilder = Uri.parse(URL +DELETE_EMAIL_REQUEST_URL).buildUpon()
                .appendQueryParameter(PARAM_USER_ID,reqSenderId)
                .appendQueryParameter(PARAM_USER_EMAIL,emailId)
                .appendQueryParameter(PARAM_HKEY, Utility.md5(secureHash));
        return urlBuilder.build();
    }

    /**
     * Sends uid and sid with a hash of userId then senderId, in the same order as the query.
     */
    public final static Uri doWow(String userId,String senderId){
        String WOW_NOTIFICATION_URL = "wow_notification.php";
        String secureHash = userId +"|"+senderId+"|"+SecureKey;
        Uri.Builder urlBuilder = Uri.parse(URL +WOW_NOTIFICATION_URL).buildUpon()
                .appendQueryParameter(PARAM_USER_ID,userId)
                .appendQueryParameter(PARAM_SENDER_ID,senderId)
                .appendQueryParameter(PARAM_HKEY, Utility.md5(secureHash));
        return urlBuilder.build();
    }
}
