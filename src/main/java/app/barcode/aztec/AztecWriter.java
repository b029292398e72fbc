package app.barcode.aztec;

import java.nio.charset.Charset;
import java.util.Map;

import barcode.g_2;
import barcode.u_2;

import v3.b_2;

/**
 * Renders an Aztec code as a bit matrix.
 */
public final class AztecWriter implements u_2 {

  private static b_2 encodeAztec(String contents,
      o3.a_2 format,
      int width,
      int height,
      Charset charset,
      int eccPercent,
      int layers) {

    // No symbol is built for any other format.
    if (format != o3.a_2.AZTEC) {
      throw new IllegalArgumentException("Can only encode AZTEC, but got " + format);
    }

    s3.a_2 aztec = s3.c_2.d(contents, eccPercent, layers, charset);
    return renderSymbol(aztec, width, height);
  }

  private static b_2 renderSymbol(s3.a_2 aztec, int width, int height) {
    b_2 input = aztec.a();
    if (input == null) {
      throw new IllegalStateException();
    }
    int inputWidth = input.p();
    int inputHeight = input.k();
    // The output is never smaller than the symbol, so a smaller requested size yields the symbol
    // at scale 1.
    int outputWidth = Math.max(width, inputWidth);
    int outputHeight = Math.max(height, inputHeight);

    // Whole-number scale, with the leftover split evenly as margin. Example: a 19x19 symbol in
    // 100x80 gives multiple min(5, 4) = 4, left padding 12 and top padding 2.
    int multiple = Math.min(outputWidth / inputWidth, outputHeight / inputHeight);
    int leftPadding = (outputWidth - (inputWidth * multiple)) / 2;
    int topPadding = (outputHeight - (inputHeight * multiple)) / 2;

    b_2 output = new b_2(outputWidth, outputHeight);

    for (int inputY = 0, outputY = topPadding; inputY < inputHeight; inputY++, outputY += multiple) {
      // Write the contents of this row of the barcode
      for (int inputX = 0, outputX = leftPadding; inputX < inputWidth; inputX++, outputX += multiple) {
        if (input.h(inputX, inputY)) {
          // Each set module fills a multiple-by-multiple block.
          output.u(outputX, outputY, multiple, multiple);
        }
      }
    }
    return output;
  }

  @Override
  public b_2 a(String contents,
      o3.a_2 format,
      int width,
      int height,
      Map<g_2, ?> hints) {

    Charset charset = null;
    // default error correction percentage and automatic layer count
    int eccPercent = 33;
    int layers = 0;
    if (hints != null) {
      if (hints.containsKey(g_2.CHARACTER_SET)) {
        // Hint values go through toString, so strings and numbers both work. Unknown charset names
        // or non-numeric values throw.
        charset = Charset.forName(hints.get(g_2.CHARACTER_SET).toString());
      }
      if (hints.containsKey(g_2.ERROR_CORRECTION)) {
        eccPercent = Integer.parseInt(hints.get(g_2.ERROR_CORRECTION).toString());
      }
      if (hints.containsKey(g_2.AZTEC_LAYERS)) {
        layers = Integer.parseInt(hints.get(g_2.AZTEC_LAYERS).toString());
      }
    }
    return encodeAztec(contents, format, width, height, charset, eccPercent, layers);
  }

}
