// Small working replacement of the image cropper library: the crop options that CropImage's builder
// takes. There is no interactive view; CropImageActivity crops the centre at once.
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    private CropImageView() {
    }

    /** When crop guidelines would be drawn; no view draws them here. */
    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }

    /** The shape of the crop window; the saved picture is the shape's bounding rectangle. */
    public enum CropShape {
        RECTANGLE, OVAL
    }
}
