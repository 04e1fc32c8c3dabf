/*
 * Shows a scannable QR code for a bill. init builds the title by replacing "@" in the bill
 * placeholder string with the bill number. It then encodes the id, prefixed with a fixed scheme
 * string, through ZXing into a bitmap. The only button, OK, just dismisses.
 */
package com.lorletor.waiter.ui.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.lorletor.waiter.R;
import com.lorletor.waiter.utils.Utils;

import java.util.EnumMap;
import java.util.Map;

public class DialogQrCode extends AppCompatDialog {
    private static final String JOWI_PREFIX = "jowi:";

    private TextView mTitleView;
    private ImageView mQrCodeView;

    public DialogQrCode(Context context) {
        super(context, R.style.DialogNoTitle);
        setContentView(R.layout.dialog_qr_code);

        this.mQrCodeView = findViewById(R.id.qrCode);
        this.mTitleView = findViewById(R.id.title);


        findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void init(String billNumber, String id) {
        // The payload is the id with the fixed prefix in front; for example, id 42 becomes the
        // prefix followed by 42.
        String value = JOWI_PREFIX + id;

        mTitleView.setText(getContext().getString(R.string.bill_placeholder).replace("@", billNumber));
        Bitmap bitmap = generateQrCode(value);
        mQrCodeView.setImageBitmap(bitmap);
    }

    private Bitmap generateQrCode(String value) {
        // 180 dp converted to pixels on this device, used as both the width and the height of the
        // requested matrix.
        int size = Utils.dpToPx(180);

        Map<EncodeHintType, Object> hintMap = new EnumMap<>(EncodeHintType.class);
        hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // A one-module quiet zone and the lowest error-correction level keep the modules as large
        // as possible within the fixed size.
        hintMap.put(EncodeHintType.MARGIN, 1);
        hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);


        try {
            MultiFormatWriter writer = new MultiFormatWriter();
            BitMatrix matrix = writer.encode(value, BarcodeFormat.QR_CODE, size, size, hintMap);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            // Flattens the matrix row by row: pixel (x, y) goes to index y * width + x, black for
            // set modules and white otherwise.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    int color = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                    pixels[offset + x] = color;
                }
            }

            // ARGB_4444 uses 2 bytes per pixel, which is enough for pure black and white.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
            bitmap.setPixels(pixels, 0, size, 0, 0, width, height);

            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }

        return null;

    }
}
