package fr.telvovio.bbbrowser.browser;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import fr.telvovio.bbbrowser.R;
import fr.telvovio.bbbrowser.utils.BBUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Saves blob: downloads. A blob only lives in its page, so the page itself reads it
 * (getBase64StringFromBlobUrl) and hands its data URL to getBase64FromBlobData, which writes the
 * file into the public Downloads folder. Added to each tab's web view under the name "Android".
 */
public class JavaScriptInterface {

    private final Context context;

    public JavaScriptInterface(Context context) {
        this.context = context;
    }

    /**
     * The javascript: URL that reads the blob in the page and passes it on as a data URL.
     */
    public static String getBase64StringFromBlobUrl(String blobUrl) {
        return "javascript: var xhr = new XMLHttpRequest();" +
                "xhr.open('GET', '" + blobUrl + "', true);" +
                "xhr.responseType = 'blob';" +
                "xhr.onload = function() {" +
                "  if (this.status == 200) {" +
                "    var reader = new FileReader();" +
                "    reader.onloadend = function() { Android.getBase64FromBlobData(reader.result); };" +
                "    reader.readAsDataURL(this.response);" +
                "  }" +
                "};" +
                "xhr.send();";
    }

    /**
     * Receives "data:[mime];base64,[data]" (FileReader.readAsDataURL) from the page; runs on the web view's bridge thread.
     */
    @JavascriptInterface
    public void getBase64FromBlobData(String dataUrl) {
        if (dataUrl == null || !dataUrl.startsWith("data:") || !dataUrl.contains(",")) {
            return;
        }

        String header = dataUrl.substring("data:".length(), dataUrl.indexOf(','));
        String mimeType = header.split(";")[0];
        byte[] data = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);

        // The extension comes from the MIME type ("image/png" gives .png); an unknown type keeps
        // its subtype.
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        if (extension == null && mimeType.contains("/")) {
            extension = mimeType.substring(mimeType.indexOf('/') + 1);
        }
        String fileName = "download_" + System.currentTimeMillis() + (extension != null && extension.length() > 0 ? "." + extension : "");

        String message;
        try {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IllegalStateException("no Downloads folder");
            }
            try (FileOutputStream outputStream = new FileOutputStream(new File(dir, fileName))) {
                outputStream.write(data);
            }
            message = context.getString(R.string.file_saved) + " " + fileName;
        } catch (Exception e) {
            BBUtils.log("JavaScriptInterface", "Error getBase64FromBlobData : " + e.getMessage());
            message = context.getString(R.string.error);
        }

        final String toastMessage = message;
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context.getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show());
    }
}
