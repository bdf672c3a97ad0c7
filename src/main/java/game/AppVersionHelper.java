/*
 * Decides whether this build runs in review mode and then starts the game script.
 * checkAppReviewStatus compares the build version with the last review version kept in local
 * storage. Only when the build is newer does it fetch a JSON review config from the review_scheme
 * URL and read its android section. The outcome goes to runGameLogic, which sets script globals
 * and loads the game URL, and each branch of checkAppReviewStatus ends in one runGameLogic call.
 */
package game;

import com.galrilio.pyld.BuildConfig;
import com.galrilio.pyld.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import eldetia.game.browser.ConchJNI;
import eldetia.game.config.config;

import org.json.JSONObject;

public class AppVersionHelper {
    /**
     * Resolves resource strings through the current activity, so these helpers need a live
     * activity.
     */
    private static String getString(int id){
        return MainActivity.currentActivity().getString(id);
    }

    private static void runGameLogic(boolean isInReview){
        String gameUrl = config.GetInstance().getProperty("GameURL");
        String errorMessage = getString(R.string.laya_init_error_msg);

        // 将审核状态、初始化错误信息记录到全局变量中，并加载游戏URL。
        String jsCode = "";
        // The globals are set before loadConchUrl runs, so the loaded game can read _isInReview
        // and the error message from its start.
        jsCode += String.format("window._isInReview = %s;", isInReview ? "true" : "false");
        jsCode += String.format("window.LayaInitErrorMsg = \"%s\";", errorMessage);
        jsCode += String.format("window.loadConchUrl(\"%s\");", gameUrl);

        ConchJNI.RunJS(jsCode);
    }

    // 检查是否在审核期。
    static void checkAppReviewStatus(){
       String keyName = "last_review_version";
       String prevReviewVersion = JSBridge.GetLocalStorage(keyName);
       if(prevReviewVersion == null || prevReviewVersion.equals("")){
           // A missing record is treated as 0.0.1, so on a first install a build such as 1.0.0
           // compares Greater and the server is asked.
           prevReviewVersion = "0.0.1";
       }

       String url = getString(R.string.review_scheme);
       if(url != ""){
           ReviewVersionStatus status = compareVersion(BuildConfig.VERSION_NAME, prevReviewVersion);
           if(status == ReviewVersionStatus.Greater){
               // 说明之前不是审核版，而且版本比较新
               StringBuffer response = null;
               HttpURLConnection connection = null;
               try {
                   URL urlObj=new URL(url);
                   connection = (HttpURLConnection)urlObj.openConnection();
                   // Bounds only the connect phase, at three seconds. A non-200 reply leaves
                   // response null, the same as a failure.
                   connection.setConnectTimeout(3000);
                   if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                       response = new StringBuffer();
                       BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                       String temp = null;
                       while ((temp=br.readLine()) != null) {
                           response.append(temp);
                       }
                   }
               } catch (Exception e) {
                   // 请求失败时视为不在审核期。
                   e.printStackTrace();
                   response = null;
               } finally {
                   if (connection != null) {
                       connection.disconnect();
                   }
               }

               String reviewVersion = "";
               boolean isInReview = false;
               if(response != null){
                   try {
                       JSONObject json = new JSONObject(response.toString());
                       JSONObject androidJson = json.getJSONObject("android");
                       reviewVersion = androidJson.getString("reviewVersion");
                       isInReview = androidJson.getBoolean("enabled");
                   } catch (Exception e) {
                       e.printStackTrace();
                       reviewVersion = "";
                   }
               }

               // Example: build 1.2.0 against a record of 0.0.1 is Greater, so the server is
               // asked. If it answers reviewVersion 1.2.0 with enabled false, the pair compares
               // Equal and the record becomes 1.2.0, so later launches compare Equal and skip the
               // request. When the remote version is higher than the build, or cannot be parsed,
               // isInReview keeps the server's enabled value.
               if(!reviewVersion.equals("")){
                   status = compareVersion(reviewVersion, BuildConfig.VERSION_NAME);
                   if(status == ReviewVersionStatus.Equal){
                       if (!isInReview) {
                           // 说明审核版，但是服务器的配置说审核期已过。
                           JSBridge.SetLocalStorage(keyName, reviewVersion);
                       }
                   } else if(status == ReviewVersionStatus.Less){
                       // 若远程配置的审核版本低于当前版本，视为在审核期。
                       isInReview = true;
                   }
               }

               runGameLogic(isInReview);
               return;
           }
       }

       runGameLogic(false);
    }

    /**
     * Compares segment by segment as integers. ("0.0.34", "0.0.9") is Greater since 34 > 9, and
     * "1.0" against "1.0.0" is Invalid, and so is a non-numeric segment.
     */
    private static ReviewVersionStatus compareVersion(String activeVersion, String localVersion){
        // split takes a regex, hence the escaped dot.
        String[] activeVersionArray = activeVersion.split("\\.");
        String[] localVersionArray = localVersion.split("\\.");

        if (activeVersionArray.length == 0 || activeVersionArray.length != localVersionArray.length){
            return ReviewVersionStatus.Invalid;
        }

        ReviewVersionStatus status = ReviewVersionStatus.Equal;
        try {
            for (int i = 0; i < activeVersionArray.length; i++) {
                // The first differing segment decides. A segment beyond int range also throws
                // NumberFormatException and gives Invalid.
                long activeCode = Integer.parseInt(activeVersionArray[i]);
                long localCode = Integer.parseInt(localVersionArray[i]);
                if (activeCode > localCode) {
                    status = ReviewVersionStatus.Greater;
                    break;
                }else if (activeCode < localCode) {
                    status = ReviewVersionStatus.Less;
                    break;
                }
            }
        } catch (NumberFormatException e) {
            return ReviewVersionStatus.Invalid;
        }
        return status;
    }
}
