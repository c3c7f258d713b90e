// Stand-in for com.github.gcacace.signaturepad.R, the resource class of the android-signaturepad
// library, which no registry serves in the form the code uses. The library's attributes are
// declared in the app's res/values/attrs.xml, so this points at the app's merged ids.
package com.github.gcacace.signaturepad;

public final class R {
    private R() {
    }

    public static final class styleable {
        /** penMaxWidth (float), penMinWidth (float), penColor (color), in this order. */
        public static final int[] SignaturePad = com.prirenia.doctorassistant.R.styleable.SignaturePad;

        private styleable() {
        }
    }
}
