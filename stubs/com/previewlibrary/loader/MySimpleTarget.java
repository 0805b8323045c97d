// Stand-in for the ZoomPreviewPicture library's load callback (com.previewlibrary, not served): the
// loader reports each picture loaded or failed.
package com.previewlibrary.loader;

import android.graphics.drawable.Drawable;

public interface MySimpleTarget {
    void onResourceReady();

    void onLoadFailed(Drawable errorDrawable);
}
