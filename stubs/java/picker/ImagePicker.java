/*
 * show adds the fragment with no view, and onCreate at once starts the system content picker. A
 * cancelled pick gives a null Uri, which reaches no listener. Every result or launch failure
 * removes the fragment, ignoring saved state, and the count passed to setMaxCount is ignored.
 */
package picker;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Stand-in for the outside bottom-sheet image picker, which no registry serves. It keeps the
 * members the camera screen calls and hands the choice to the system's image picker (an
 * ACTION_GET_CONTENT for image/*): the chosen Uri goes to the ResultListener, a failure to start
 * the picker to the ErrorListener. The builder's look-and-feel settings have nothing to style here.
 */
public class ImagePicker extends Fragment {

    public interface ResultListener {
        void onImageSelected(Uri uri);
    }

    public interface ErrorListener {
        void onError(String message);
    }

    private ResultListener resultListener;
    private ErrorListener errorListener;

    private final ActivityResultLauncher<String> launcher = registerForActivityResult(
            new ActivityResultContracts.GetContent(), this::onPicked);

    public void show(FragmentManager manager) {
        manager.beginTransaction().add(this, "ImagePicker").commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            launcher.launch("image/*");
        } catch (ActivityNotFoundException e) {
            if (errorListener != null) {
                errorListener.onError(e.getMessage());
            }
            dismiss();
        }
    }

    private void onPicked(Uri uri) {
        if (uri != null && resultListener != null) {
            resultListener.onImageSelected(uri);
        }
        dismiss();
    }

    private void dismiss() {
        if (isAdded()) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    public static class Builder {
        private final ImagePicker picker = new ImagePicker();

        public Builder(Context context) {
        }

        public Builder setTitle(int titleRes) {
            return this;
        }

        public Builder showCamera(boolean show) {
            return this;
        }

        public Builder showGallery(boolean show) {
            return this;
        }

        public Builder setGalleryIcon(int iconRes) {
            return this;
        }

        public Builder setTitleBackground(int colorRes) {
            return this;
        }

        public Builder showTitle(boolean show) {
            return this;
        }

        public Builder setMaxCount(int count) {
            return this;
        }

        public Builder setOnErrorListener(ErrorListener listener) {
            picker.errorListener = listener;
            return this;
        }

        public Builder setOnImageSelectedListener(ResultListener listener) {
            picker.resultListener = listener;
            return this;
        }

        public ImagePicker create() {
            return picker;
        }
    }
}
