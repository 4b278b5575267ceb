package cn.com.everyphant.jumbo.console;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Draws a view tree into a Bitmap and writes it as PNG (needs @GraphicsMode(NATIVE) for real pixels). */
public final class Screenshots {
    private Screenshots() {}

    public static Bitmap capture(View root) {
        // A view not yet laid out is measured and laid out at 1080x1920 first, because
        // createBitmap throws on a zero width or height.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static File writePng(View root, File file) throws IOException {
        Bitmap bitmap = capture(root);
        // getAbsoluteFile gives a bare file name a parent. The mkdirs result is ignored; a failure
        // shows when the stream opens.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
