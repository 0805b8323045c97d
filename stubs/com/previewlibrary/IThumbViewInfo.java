// Stand-in for the ZoomPreviewPicture library's thumbnail info (com.previewlibrary, not served): an
// element of the list GPreviewBuilder shows, giving its picture's address.
package com.previewlibrary;

public interface IThumbViewInfo {
    String getUrl();
}
