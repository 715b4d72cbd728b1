/*
 * An executable activity that also exposes a DocumentLink and a rebuild operation.
 */
package com.ixnovia.security;

import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.repository.DocumentLink;

public interface ExternalActivity extends ExecutableActivity {
    DocumentLink getLink();
    void rebuild();
}
