/*
 * Callback that receives the AttachmentView which has been removed.
 */
package com.ixreto.msa.v3.application.gui.view.email.composer.attachment;

public interface AttachmentRemovalListener {
    void onAttachmentRemoved(AttachmentView attachment);
}
