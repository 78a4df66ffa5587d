/*
 * Reuses the barcode library's CaptureActivity unchanged, under an app-owned class.
 */
package it.albetec.mvp;

import com.journeyapps.barcodescanner.CaptureActivity;

public class QrCaptureActivity extends CaptureActivity {
}
