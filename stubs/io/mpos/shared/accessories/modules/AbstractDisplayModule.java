// Stand-in for the payment SDK's AbstractDisplayModule: a terminal's display, by its line width.
package io.mpos.shared.accessories.modules;

public abstract class AbstractDisplayModule {
    private final int lineWidth;

    protected AbstractDisplayModule(int lineWidth) {
        this.lineWidth = lineWidth;
    }

    public int getLineWidth() {
        return lineWidth;
    }
}
