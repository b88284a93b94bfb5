/*
 * Reads and writes the auto-mirrored flag directly on the wrapped drawable. Mutating the constant
 * state yields a subclass whose newDrawable builds this class again, so drawables created from a
 * mutated copy keep the same forwarding.
 */
package androidx.core.graphics.drawable;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

class WrappedDrawableApi19 extends WrappedDrawableApi14 {

    WrappedDrawableApi19(Drawable drawable) {
        super(drawable);
    }

    WrappedDrawableApi19(DrawableWrapperState state, Resources resources) {
        super(state, resources);
    }

    @Override
    public void setAutoMirrored(boolean mirrored) {
        mDrawable.setAutoMirrored(mirrored);
    }

    @Override
    public boolean isAutoMirrored() {
        return mDrawable.isAutoMirrored();
    }

    @Override
    DrawableWrapperState mutateConstantState() {
        // Resources are passed as null here; newDrawable later receives them from its caller.
        return new DrawableWrapperStateKitKat(mState, null);
    }

    private static class DrawableWrapperStateKitKat extends DrawableWrapperState {
        DrawableWrapperStateKitKat(DrawableWrapperState orig, Resources res) {
            super(orig, res);
        }

        @Override
        public Drawable newDrawable(Resources res) {
            return new WrappedDrawableApi19(this, res);
        }
    }
}
