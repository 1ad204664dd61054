/*
 * Stand-in for TensorFlow Lite's Interpreter, with only the members Pulse calls. The served AAR's
 * runtime is native Android code that can't load on this JVM, and no trained model ships with the
 * sources, so the model bytes are ignored. Input 0 is the spectrum frames (1, 7, 128, 1), input 1
 * the time series (1, 1280), the output 64 floats: each pulse bin's likelihood is a softmax over
 * the newest frame's PPG cells (the even ones), whose bins line up with Belief's pulse bins.
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Map;

public final class Interpreter {
    public static final class Options {
        public Options setNumThreads(int n) { return this; }
    }

    public static final class Tensor {
        private final int[] shape;
        Tensor(int... shape) { this.shape = shape; }
        public int[] shape() { return shape.clone(); }
    }

    private final Tensor[] inputs = { new Tensor(1, 7, 128, 1), new Tensor(1, 1280) };

    public Interpreter(ByteBuffer model, Options options) {}

    public Tensor getInputTensor(int i) { return inputs[i]; }

    public void runForMultipleInputsOutputs(Object[] in, Map<Integer, Object> out) {
        FloatBuffer spec = ((ByteBuffer) in[0]).duplicate().order(((ByteBuffer) in[0]).order()).asFloatBuffer();
        float[] cells = new float[128];
        spec.position(6 * 128);
        spec.get(cells);
        double max = Double.NEGATIVE_INFINITY;
        for (int k = 0; k < 64; k++) max = Math.max(max, cells[2 * k]);
        double[] p = new double[64];
        double sum = 0;
        for (int k = 0; k < 64; k++) sum += p[k] = Math.exp(2 * (cells[2 * k] - max));
        ByteBuffer o = (ByteBuffer) out.get(0);
        FloatBuffer f = o.duplicate().order(o.order()).asFloatBuffer();
        for (int k = 0; k < 64; k++) f.put((float) (p[k] / sum));
    }
}
