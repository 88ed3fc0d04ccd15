/*
 * Fills the fragment with a single center-cropped ImageView that shows the client logo. On each
 * resume a LogoLoadTask is posted with a 20 ms delay; in the background it resolves the logo URL,
 * then loads the logo from a file-tagged URL, from a cached logo_<clientId>.png in the app's files
 * directory, or by downloading it. The result is applied only while logoView is still set. When
 * the view and the fragment are torn down, the view tree is cleared and logoView is set to null.
 */
package app.fragment.base;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.offline.files.FileLinkResolver;
import app.ui.theme.ThemeReplacer;
import app.model.CredentialStore;
import app.util.AppUtils;

import de.bralevel.dashface.DashfaceApplication;

import java.io.File;

public class LogoFragment extends Fragment {

  /**
   * Set in onCreateView and set to null in onDestroyView. LogoLoadTask checks it before applying a
   * result, so a late load does nothing once the view is gone.
   */
  public ImageView logoView;

  public LogoFragment() {}

  /**
   * Clears all views and removes the background from the view and all sub-views to
   * allow for the GC to do its thing.
   *
   * @param view View to process.
   */
  public final void clearViewTree(View view) {
      if (view == null) {
          return;
      }

      if (view.getBackground() != null) {
          view.getBackground().setCallback(null);
      }

      if (view instanceof ViewGroup) {
          for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
              // Children are visited before removeAllViews; done the other way round,
              // getChildCount would already be zero and no subtree would be cleared.
              clearViewTree(((ViewGroup) view).getChildAt(index));
          }

          ((ViewGroup) view).removeAllViews();
      }
  }

  /**
   * Asynchronously loads the client logo.
   *
   */
  public class LogoLoadTask extends AsyncTask {

      /**
       * Taken from the first element of the execute arguments. onPostExecute uses it to reach the
       * fragment's logoView.
       */
      public LogoFragment fragment;

      public Drawable doInBackground(Object[] objects) {
          Drawable logo;

          // With the raw AsyncTask type, execute receives the LogoFragment[] itself as its varargs
          // array, so this cast succeeds.
          fragment = ((LogoFragment[]) objects)[0];

          CredentialStore config = DashfaceApplication.instance.getDataStore().config;

          // The theme-replaced URL is written back into the shared config, so every later read of
          // clientLogoUrl gets the replaced value.
          config.clientLogoUrl = ThemeReplacer.replaceTheme(config.clientLogoUrl);

          if (config.clientLogoUrl != null && FileLinkResolver.containsFileTag(config.clientLogoUrl)) {
              logo = AppUtils.loadIcon(config.clientLogoUrl, null, false);
          } else {

              // For example, clientId 42 gives "logo_42.png" at "<filesDir>/logo_42.png", which is
              // the same file getFileStreamPath returns below.
              String fileName = String.format("logo_%s.png", config.clientId);
              String filePath = String.format("%s%s%s", DashfaceApplication.instance.getFilesDir(), File.separator, fileName);

              Resources res = DashfaceApplication.instance.getResources();
              File file = DashfaceApplication.instance.getFileStreamPath(fileName);

              logo = null;

              if (file.exists()) {

                  // Class that contains the options for decoding a bitmap.
                  BitmapFactory.Options options = new BitmapFactory.Options();

                  // Set the size of the temporary file storage for the bitmap.
                  options.inTempStorage = new byte[16 * 1024];

                  Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);

                  logo = new BitmapDrawable(res, bitmap);
              }

              // A missing file leaves logo null, and a file that fails to decode gives a drawable
              // with a null bitmap; both cases fall back to downloading into filePath.
              if (logo == null || ((BitmapDrawable)logo).getBitmap() == null) {
                  logo = config.downloadLogo(filePath, fileName);
              }
          }

          return logo;
      }

      public void onPostExecute(Object result) {
          Drawable logo = (Drawable) result;

          if (logo != null && fragment.logoView != null) {
              fragment.logoView.setImageDrawable(logo);
          }
      }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

      LinearLayout layout = new LinearLayout(getActivity());
      layout.setPadding(0, 0, 0, 0);

      logoView = new ImageView(getActivity());
      logoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      layout.addView(logoView,  new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

      return layout;
  }

  @Override
  public void onDestroy() {
      super.onDestroy();
      // At this point getView() may already be null; clearViewTree returns at once on null.
      clearViewTree(getView());
      System.gc();
  }

  @Override
  public void onDestroyView() {
      // Runs before super.onDestroyView while getView() still returns the view tree to clear.
      clearViewTree(getView());
      super.onDestroyView();
      logoView = null;
      System.gc();
  }

  @Override
  public void onResume() {
      super.onResume();
      // The task gets a new instance on each resume, so the logo is loaded again every time the
      // fragment resumes.
      new Handler().postDelayed(() -> {
          new LogoLoadTask().execute(new LogoFragment[]{this});
      }, 20);
  }
}
