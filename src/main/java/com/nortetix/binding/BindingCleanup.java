/*
 * Polls the shared reference queue until it is empty and tells each binding reference found that
 * it was garbage collected.
 */
package com.nortetix.binding;

import java.lang.ref.ReferenceQueue;

class BindingCleanup {
    static final ReferenceQueue bindingRefs = new ReferenceQueue();

    static void triggerCleanup() {
        Binding.BindingReference ref;
        while ((ref = (Binding.BindingReference) bindingRefs.poll()) != null)
            ref.wasGarbageCollected();
    }
}
