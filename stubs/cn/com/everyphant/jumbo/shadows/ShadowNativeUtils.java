// Stand-in for the unnamed native library of com.obdetro.fenlatix.core.NativeUtils (package
// patching), as a Robolectric shadow; the static block (System.loadLibrary("")) is skipped. The
// library's diff format is not rebuilt: patches use the stand-in's own format, a sequence of
// big-endian records up to end of file:
//   'C' int offset, int length        copy length bytes of the old package from offset
//   'A' int length, length bytes      append these bytes
// patchPackage answers "" on success, otherwise a text saying what failed. Its only caller
// (PackageUpdateManager.handleDownloadedFile) passes the file to write second and the downloaded
// patch third; the declared parameter names (packagePath, patchPath, outputPath) say the reverse,
// and the caller's order is followed.
package cn.com.everyphant.jumbo.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

@Implements(className = "com.obdetro.fenlatix.core.NativeUtils")
public class ShadowNativeUtils {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static String patchPackage(String packagePath, String outputPath, String patchPath) {
        try {
            byte[] old = Files.readAllBytes(new File(packagePath).toPath());
            try (DataInputStream patch = new DataInputStream(new BufferedInputStream(new FileInputStream(patchPath)));
                 OutputStream out = new BufferedOutputStream(new FileOutputStream(outputPath))) {
                while (true) {
                    int op;
                    try {
                        op = patch.readUnsignedByte();
                    } catch (EOFException end) {
                        return "";
                    }
                    if (op == 'C') {
                        int offset = patch.readInt();
                        int length = patch.readInt();
                        if (offset < 0 || length < 0 || offset > old.length - length) {
                            return "copy out of range: " + offset + "+" + length + " > " + old.length;
                        }
                        out.write(old, offset, length);
                    } else if (op == 'A') {
                        byte[] bytes = new byte[patch.readInt()];
                        patch.readFully(bytes);
                        out.write(bytes);
                    } else {
                        return "bad patch record " + op;
                    }
                }
            }
        } catch (Exception e) {
            return "patch failed: " + e;
        }
    }
}
