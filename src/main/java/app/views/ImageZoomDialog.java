/*
 * Shows one image in a title-less dialog that closes when the image is tapped. onCreateView
 * chooses the loader from imageUrl. A string that parses as a java.net.URL goes to ImageLoadTask,
 * and any other string is decoded as Base64 image data for BitmapDecodeTask. Both loaders run on
 * new threads and fill the inflated ImageView later.
 */
package app.views;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import de.infonova.ifas.R;

import app.util.Base64Codec;

import java.net.MalformedURLException;
import java.net.URL;

@SuppressLint("ValidFragment")
public class ImageZoomDialog extends DialogFragment {
    public String imageUrl;

    /**
     * This constructor leaves imageUrl null, so onCreateView starts no load and the dialog shows
     * only the inflated view.
     */
    public ImageZoomDialog() {
        super();
    }

    public ImageZoomDialog(String imageUrl) {
        super();
        this.imageUrl = imageUrl;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The style is set before super.onCreate so that it is already in place when the dialog is
        // built.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = (ImageView) inflater.inflate(R.layout.image_zoom_view,container,false);

        if (imageUrl != null) {
            // check to see if it is an url
            try {
                // The URL is built only to test whether the string parses. The object is
                // discarded, and a MalformedURLException sends control to the Base64 branch.
                new URL(imageUrl);
                String dummy = imageUrl;
                String cache;
                try {
                    // The cache key is the URL's hashCode as decimal text, so the same URL always
                    // yields the same key.
                    cache = String.valueOf(dummy.hashCode());
                } catch (Exception e) {
                    e.printStackTrace();
                    cache = "";
                }
                if (imageView != null) {
                    new Thread(new ImageLoadTask(this, dummy, cache, imageView)).start();
                }
            } catch (MalformedURLException e) {

                try {
                    // assume base64 format
                    byte[] imageAsBytes = Base64Codec.decode(imageUrl, Base64.DEFAULT);
                    if (imageAsBytes != null) {
                        if (imageView != null) {
                            new Thread(new BitmapDecodeTask(this, imageAsBytes, imageView)).start();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the image is the way this dialog is closed.
                ImageZoomDialog.this.dismiss();

            }
        });

        return imageView;
    }
}
