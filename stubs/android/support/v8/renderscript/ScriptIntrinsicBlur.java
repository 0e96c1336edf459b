// Stands in for the RenderScript support library's blur (android.support.v8.renderscript.ScriptIntrinsicBlur):
// a Gaussian blur of every byte channel of the input cells, computed in plain Java.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
    private final Element element;
    private float radius = 5f;
    private Allocation input;

    private ScriptIntrinsicBlur(Element element) {
        this.element = element;
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        // Any element is taken here, where the library accepts only U8 and U8_4 and throws on any
        // other.
        return new ScriptIntrinsicBlur(element);
    }

    /** The blur's reach in pixels (the Gaussian's sigma is a third of it). */
    public void setRadius(float radius) {
        // Any value is kept here, where the library rejects a radius that is not above zero or is
        // over 25.
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        if (input.bytesPerCell != element.bytesPerCell) {
            throw new IllegalArgumentException("Input has " + input.bytesPerCell + " bytes a cell, the script "
                    + element.bytesPerCell);
        }
        this.input = input;
    }

    /** Blurs the input into output, which must have the input's size. */
    public void forEach(Allocation output) {
        if (output.width != input.width || output.height != input.height || output.stride != input.stride
                || output.bytesPerCell != input.bytesPerCell) {
            throw new IllegalArgumentException("Output does not match the input");
        }
        int w = input.width;
        int h = input.height;
        int cell = input.bytesPerCell;
        // The library's setRadius keeps this case from ever reaching a blur; this stub copies the
        // input unchanged.
        if (radius <= 0f) {
            System.arraycopy(input.data, 0, output.data, 0, input.data.length);
            return;
        }
        float[] kernel = kernel(radius);
        int reach = kernel.length / 2;

        // Horizontal pass into a float buffer, then the vertical pass into the output bytes.
        float[] rows = new float[w * h * cell];
        for (int y = 0; y < h; y++) {
            int rowStart = y * input.stride;
            for (int x = 0; x < w; x++) {
                for (int c = 0; c < cell; c++) {
                    float sum = 0f;
                    for (int k = -reach; k <= reach; k++) {
                        int sx = Math.min(w - 1, Math.max(0, x + k));
                        sum += kernel[k + reach] * (input.data[rowStart + sx * cell + c] & 0xff);
                    }
                    rows[(y * w + x) * cell + c] = sum;
                }
            }
        }
        for (int y = 0; y < h; y++) {
            int rowStart = y * output.stride;
            for (int x = 0; x < w; x++) {
                for (int c = 0; c < cell; c++) {
                    float sum = 0f;
                    for (int k = -reach; k <= reach; k++) {
                        int sy = Math.min(h - 1, Math.max(0, y + k));
                        sum += kernel[k + reach] * rows[(sy * w + x) * cell + c];
                    }
                    output.data[rowStart + x * cell + c] = (byte) Math.min(255, Math.round(sum));
                }
            }
        }
    }

    /** Normalised Gaussian weights over [-ceil(radius), ceil(radius)]. */
    private static float[] kernel(float radius) {
        int reach = (int) Math.ceil(radius);
        double sigma = radius / 3.0;
        float[] kernel = new float[2 * reach + 1];
        double total = 0;
        for (int i = -reach; i <= reach; i++) {
            double weight = Math.exp(-(i * i) / (2 * sigma * sigma));
            kernel[i + reach] = (float) weight;
            total += weight;
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] = (float) (kernel[i] / total);
        }
        return kernel;
    }
}
