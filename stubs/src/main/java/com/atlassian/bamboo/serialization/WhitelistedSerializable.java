// Stand-in for Bamboo's host API (not published on Maven Central): a marker type.
package com.atlassian.bamboo.serialization;

import java.io.Serializable;

public interface WhitelistedSerializable extends Serializable {
}
