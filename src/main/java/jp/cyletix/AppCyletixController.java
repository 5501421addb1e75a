/*
 * Bridges JavaScript calls from the Cordova web view to native work. execute picks a branch by
 * action name and reads string arguments from the JSON array. It answers through the callback with
 * a JSON object built by jsonData and sent by sendCallbackMessage. getAppParamInfo's docDir and
 * the unzip target share the same books root under the app's files directory. unzip extracts
 * archives while keeping each entry inside the target folder.
 */
package jp.cyletix;

import android.app.Activity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.cyletix.common.CommonApp;
import jp.cyletix.common.Utils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordovaプラグインのコントローラー<br>
 * JavaScriptでcallされたメソッドを判断して実行する。
 *
 */
public class AppCyletixController extends CordovaPlugin {

    /**
     * JavaScriptからのコール.<br>
     * actionに応じての動作
     * - getAppParamInfo               : 必要なパス情報をJavaScript側に返す
     * - unzipProcessing               : 指定したタイトルのzipを解凍する
     * - bookDeleteProcessing          : 指定したタイトルのディレクトリを除去する。
     * - libraryInitiationEnd          : 本棚初期化終了を通知する

     * @param        action: 実行したいメソッドの指定
     * @param         args:   json形式の引数
     * @param callbackContext: 結果を返すコールバック
     */
    @Override
public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Posts an onReady message through the Cordova interface, then replies with something like
        // {"tmpDir":"<cache dir>/","docDir":"<files dir>/books"}. docDir has no trailing slash,
        // unlike the paths from getPathBook.
        if (action.equals("getAppParamInfo")) { //パス情報をJavaScript側へ返す

            cordova.onMessage("onReady", null);
            String tmpDir = getCacheDir();
            String docDir = getDocumentDir().concat("books");

            sendCallbackMessage(callbackContext, "{"
                          .concat(jsonData("tmpDir", tmpDir))
                          .concat(",")
                          .concat(jsonData("docDir", docDir))
                          .concat("}")
            );

        } else if (action.equals("unzipProcessing")) {// zipを解凍する

            // Arguments are the zip file path, the category and the book code, all read as
            // strings; getString throws JSONException if one is missing.
            String zipName = args.getString(0);
            String category = args.getString(1);
            String bookcode = args.getString(2);

            // With category "a" and bookcode "b" the target is <files dir>/books/a/b/. mkdirs
            // creates every missing level and does nothing when they already exist.
            String target = getPathBook(category, bookcode);
            File descDir = new File(target);
            descDir.mkdirs();

            File zipFile = new File(zipName);
            // On failure the error message goes back to JavaScript and true is still returned,
            // since the action was recognized. Files already extracted stay in place and the zip
            // is not deleted.
            try {
                unzip(zipFile, new File(target));
            } catch (IOException e) {
                e.printStackTrace();
                callbackContext.error(e.getMessage());
                return true;
            }

            // The archive is removed only after a full extraction; the result of delete is not
            // checked.
            zipFile.delete();

            // The reply path is relative to docDir, for example "a/b", so JavaScript joins it with
            // the docDir from getAppParamInfo.
            sendCallbackMessage(callbackContext, "{"
                    .concat(jsonData("path", category.concat("/").concat(bookcode)))
                    .concat("}")
            );

        } else if (action.equals("bookDeleteProcessing")) { // 指定したディレクトリを消す

            // The argument is used as the full path to remove, and the reply is {} whether or not
            // deleteDir succeeded.
            String removeBookName = args.getString(0);
            Utils.deleteDir(removeBookName);
            sendCallbackMessage(callbackContext, "{}");

        } else if (action.equalsIgnoreCase("libraryInitiationEnd")) { // 本棚初期化終了


            // Unlike the other actions, this one matches case-insensitively. The application
            // object must be CommonApp, and its web view and WindowMain must already be set, or
            // the cast or the calls inside run() fail.
            Activity activity = cordova.getActivity();
            final CommonApp commonApp = (CommonApp) activity.getApplicationContext();
            // WebView calls have to run on the UI thread, so the work is posted there. As a
            // result, the success callback below is sent before run() executes.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    commonApp.getWebView().loadUrl("javascript:$webApiRouter.changeBookshelfInfo()");
                    // メインに本棚初期化の終了を伝える
                    commonApp.getWindowMain().loadedBookshelf();

                }
            });

            sendCallbackMessage(callbackContext, "{}");
        } else {
            // Returning false tells Cordova the action is unknown, so no callback is sent from
            // here.
            return false;
        }
        return true;
    }

    /**
     * Streams each entry of zipfile into directory, creating folders as needed; files with the
     * same name are overwritten.
     */
    public static void unzip (File zipfile, File directory) throws IOException {
        ZipInputStream zfile = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipfile)));
        try {
            final int BUFFER_SIZE = 8192;
            byte[] buffer = new byte[BUFFER_SIZE];
            String directoryPath = directory.getCanonicalPath();

            ZipEntry entry;
            while ((entry = zfile.getNextEntry()) != null) {
                File file = new File(directory, entry.getName());
                // Canonical paths resolve ".." and links, so an entry such as "../x" lands outside
                // directoryPath and stops the whole extraction with an IOException. The separator
                // suffix keeps a sibling such as "booksX" from passing as inside "books".
                String filePath = file.getCanonicalPath();
                if (!filePath.equals(directoryPath)
                        && !filePath.startsWith(directoryPath + File.separator))
                    throw new IOException("Entry is outside of the target directory: " +
                            entry.getName());
                // A directory entry only needs its own folder; a file entry needs its parent
                // folder before the output stream can be opened.
                File dir = entry.isDirectory() ? file : file.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new FileNotFoundException("Failed to ensure directory: " +
                            dir.getAbsolutePath());
                if (entry.isDirectory())
                    continue;
                FileOutputStream fout = new FileOutputStream(file);
                try {
                    int readBytes;
                    // ZipInputStream returns -1 at the end of the current entry, not of the
                    // archive, so this loop copies exactly one entry. The 8192-byte buffer is
                    // reused for every entry.
                    while ((readBytes = zfile.read(buffer)) != -1)

                        fout.write(buffer, 0, readBytes);
                } finally {
                    fout.close();
                }
            }
        } finally {
            zfile.close();
        }
    }

    /**
     * If message is not valid JSON, the exception is only printed and the callback is never
     * completed.
     */
    private void sendCallbackMessage(CallbackContext callbackcontext, String message){
        try {
            callbackcontext.success(new JSONObject(message));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Produces "label":"val" with val inserted as-is, so values must contain no quote or backslash
     * for the object to parse.
     */
    private String jsonData(String label, String val){
        return "\""+label+"\":\""+val+"\"";
    }

    private String getPathBook(String category, String bookcode){
        return getDocumentDir().concat("books").concat("/").concat(category).concat("/").concat(bookcode).concat("/");
    }

    private String getDocumentDir(){
        return cordova.getActivity().getApplicationContext().getFilesDir().getAbsolutePath()+"/";
    }

    private String getCacheDir(){
        return cordova.getActivity().getApplicationContext().getCacheDir().getAbsolutePath()+"/";
    }
}
