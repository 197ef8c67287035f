/*
 * Gates five actions of BBMainFragment behind Android runtime permissions. Each
 * WithPermissionCheck method asks PermissionUtils whether the permissions are already held, and if
 * so calls the fragment method at once. Otherwise it stores a GrantableRequest with the call's
 * arguments in a static pending slot and has the fragment request the permissions under that
 * action's request code. The fragment's result is then routed through onRequestPermissionsResult,
 * which matches the code, runs the pending request's grant when the grants verify, and clears the
 * slot. The pending slots are static, so they are shared by every fragment instance, and each slot
 * holds at most one request.
 */
package fr.telvovio.bbbrowser.fragments;

import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;

import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class BBMainFragmentPermissionsDispatcher {
  /**
   * Request codes 0 to 4 are distinct, and onRequestPermissionsResult relies on that to route each
   * result back to the right action.
   */
  private static final int REQUEST_ASKGEOLOCATION = 0;

  private static final String[] PERMISSION_ASKGEOLOCATION = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

  private static final int REQUEST_DOWNLOADFILE = 1;

  /**
   * Four actions ask for the same two storage permissions; only their request codes tell the
   * results apart.
   */
  private static final String[] PERMISSION_DOWNLOADFILE = new String[] {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

  private static final int REQUEST_LOADFILE = 2;

  private static final String[] PERMISSION_LOADFILE = new String[] {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

  private static final int REQUEST_SAVEIMAGE = 3;

  private static final String[] PERMISSION_SAVEIMAGE = new String[] {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

  private static final int REQUEST_SHOWFILECHOOSER = 4;

  private static final String[] PERMISSION_SHOWFILECHOOSER = new String[] {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

  /**
   * One slot per action. A second call made before the first result arrives replaces the stored
   * request, so only the latest arguments run.
   */
  private static GrantableRequest PENDING_ASKGEOLOCATION;

  private static GrantableRequest PENDING_LOADFILE;

  private static GrantableRequest PENDING_SAVEIMAGE;

  private static GrantableRequest PENDING_SHOWFILECHOOSER;

  private BBMainFragmentPermissionsDispatcher() {
  }

  /**
   * Already held: loadFile runs immediately. Not held: the path waits in PENDING_LOADFILE until
   * the result comes back.
   */
  static void loadFileWithPermissionCheck(BBMainFragment target, String filePath) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_LOADFILE)) {
      target.loadFile(filePath);
    } else {
      PENDING_LOADFILE = new BBMainFragmentLoadFilePermissionRequest(target, filePath);
      target.requestPermissions(PERMISSION_LOADFILE, REQUEST_LOADFILE);
    }
  }

  static void showFileChooserWithPermissionCheck(BBMainFragment target,
      ValueCallback<Uri[]> filePathCallback) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_SHOWFILECHOOSER)) {
      target.showFileChooser(filePathCallback);
    } else {
      PENDING_SHOWFILECHOOSER = new BBMainFragmentShowFileChooserPermissionRequest(target, filePathCallback);
      target.requestPermissions(PERMISSION_SHOWFILECHOOSER, REQUEST_SHOWFILECHOOSER);
    }
  }

  static void downloadFileWithPermissionCheck(BBMainFragment target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_DOWNLOADFILE)) {
      target.downloadFile();
    } else {
      // No pending request is stored for download; the result branch calls downloadFile on
      // whichever fragment forwards the result.
      target.requestPermissions(PERMISSION_DOWNLOADFILE, REQUEST_DOWNLOADFILE);
    }
  }

  static void saveImageWithPermissionCheck(BBMainFragment target, String imageUrl) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_SAVEIMAGE)) {
      target.saveImage(imageUrl);
    } else {
      PENDING_SAVEIMAGE = new BBMainFragmentSaveImagePermissionRequest(target, imageUrl);
      target.requestPermissions(PERMISSION_SAVEIMAGE, REQUEST_SAVEIMAGE);
    }
  }

  static void askGeolocationWithPermissionCheck(BBMainFragment target, String origin,
      GeolocationPermissions.Callback callback) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_ASKGEOLOCATION)) {
      target.askGeolocation(origin, callback);
    } else {
      PENDING_ASKGEOLOCATION = new BBMainFragmentAskGeolocationPermissionRequest(target, origin, callback);
      target.requestPermissions(PERMISSION_ASKGEOLOCATION, REQUEST_ASKGEOLOCATION);
    }
  }

  /**
   * Must be called from the fragment's own permission-result callback with the codes used above.
   * When verifyPermissions rejects the grant results, the pending action is dropped without
   * running.
   */
  static void onRequestPermissionsResult(BBMainFragment target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_ASKGEOLOCATION:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        if(PENDING_ASKGEOLOCATION!=null) {
          PENDING_ASKGEOLOCATION.grant();
        }
      }
      // The slot is cleared whether the permission was granted or denied, so a later result with
      // the same code cannot replay an old request.
      PENDING_ASKGEOLOCATION = null;
        break;
      case REQUEST_DOWNLOADFILE:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.downloadFile();
      }
        break;
      case REQUEST_LOADFILE:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        if(PENDING_LOADFILE!=null) {
          PENDING_LOADFILE.grant();
        }
      }
      PENDING_LOADFILE = null;
        break;
      case REQUEST_SAVEIMAGE:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        if(PENDING_SAVEIMAGE!=null) {
          PENDING_SAVEIMAGE.grant();
        }
      }
      PENDING_SAVEIMAGE = null;
        break;
      case REQUEST_SHOWFILECHOOSER:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        if(PENDING_SHOWFILECHOOSER!=null) {
          PENDING_SHOWFILECHOOSER.grant();
        }
      }
      PENDING_SHOWFILECHOOSER = null;
        break;
      // Request codes not issued by this dispatcher are ignored.
      default:
        break;
    }
  }

  /**
   * Carries the origin and the WebView geolocation callback across the permission dialog, so
   * askGeolocation later gets exactly the arguments of the original call.
   */
  private static final class BBMainFragmentAskGeolocationPermissionRequest implements GrantableRequest {
    private final WeakReference<BBMainFragment> weakTarget;

    private final String origin;

    private final GeolocationPermissions.Callback callback;

    private BBMainFragmentAskGeolocationPermissionRequest(BBMainFragment target, String origin,
        GeolocationPermissions.Callback callback) {
      // A weak reference keeps the static pending slot from holding the fragment in memory. Once
      // the fragment has been collected, proceed and grant return without doing anything.
      this.weakTarget = new WeakReference<>(target);
      this.origin = origin;
      this.callback = callback;
    }

    /**
     * Re-issues the request under the same code, so its result lands in the same switch case.
     */
    @Override
    public void proceed() {
      BBMainFragment target = weakTarget.get();
      if (target == null) return;
      target.requestPermissions(PERMISSION_ASKGEOLOCATION, REQUEST_ASKGEOLOCATION);
    }

    @Override
    public void grant() {
      BBMainFragment target = weakTarget.get();
      if (target == null) return;
      target.askGeolocation(origin, callback);
    }

    /**
     * Does nothing. The slot is cleared only by onRequestPermissionsResult.
     */
    @Override
    public void cancel() {
    }
  }

  /**
   * Keeps the file path until the storage permissions are granted, then calls loadFile with it.
   */
  private static final class BBMainFragmentLoadFilePermissionRequest implements GrantableRequest {
    private final WeakReference<BBMainFragment> weakTarget;

    private final String filePath;

    private BBMainFragmentLoadFilePermissionRequest(BBMainFragment target, String filePath) {
      this.weakTarget = new WeakReference<>(target);
      this.filePath = filePath;
    }

    @Override
    public void proceed() {
      BBMainFragment target = weakTarget.get();
      if (target == null) return;
      target.requestPermissions(PERMISSION_LOADFILE, REQUEST_LOADFILE);
    }

    @Override
    public void grant() {
      BBMainFragment target = weakTarget.get();
      if (target == null) return;
      target.loadFile(filePath);
    }

    @Override
    public void cancel() {
    }
  }

  /**
   * Keeps the WebView's file-path callback so the chooser can still deliver its result to the page
   * after the permission dialog.
   */
  private static final class BBMainFragmentShowFileChooserPermissionRequest implements GrantableRequest {
    private final WeakReference<BBMainFragment> weakTarget;

    private final ValueCallback<Uri[]> filePathCallback;

    private BBMainFragmentShowFileChooserPermissionRequest(BBMainFragment target,
        ValueCallback<Uri[]> filePathCallback) {
      this.weakTarget = new WeakReference<>(target);
      this.filePathCallback = filePathCallback;
    }

    @Override
    public void proceed() {
      BBMainFragment target = weakTarget.get();
      if (target == null) return;
      target.requestPermissions(PERMISSION_SHOWFILECHOOSER, REQUEST_SHOWFILECHOOSER);
    }

    @Override
    public void grant() {
      BBMainFragment target = weakTarget.get();
      if (target == null) return;
      target.showFileChooser(filePathCallback);
    }

    @Override
    public void cancel() {
    }
  }

  /**
   * Keeps the image URL until the storage permissions are granted, then calls saveImage with it.
   */
  private static final class BBMainFragmentSaveImagePermissionRequest implements GrantableRequest {
    private final WeakReference<BBMainFragment> weakTarget;

    private final String imageUrl;

    private BBMainFragmentSaveImagePermissionRequest(BBMainFragment target, String imageUrl) {
      this.weakTarget = new WeakReference<>(target);
      this.imageUrl = imageUrl;
    }

    @Override
    public void proceed() {
      BBMainFragment target = weakTarget.get();
      if (target == null) return;
      target.requestPermissions(PERMISSION_SAVEIMAGE, REQUEST_SAVEIMAGE);
    }

    @Override
    public void grant() {
      BBMainFragment target = weakTarget.get();
      if (target == null) return;
      target.saveImage(imageUrl);
    }

    @Override
    public void cancel() {
    }
  }
}
