package com.dorvonix.core.render;

import com.dorvonix.model.Stripe;

/**
 * Base class for outputs that render stripes
 */

public abstract class StripeRender {
    /**
     * Implementations must accept null, which the animator passes when no frame exists.
     */
    public abstract void render(Stripe stripe);
    public abstract void destroy();
}
