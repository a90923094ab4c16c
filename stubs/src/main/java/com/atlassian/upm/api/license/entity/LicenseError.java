// Stand-in for Atlassian UPM's API (not published on Maven Central).
package com.atlassian.upm.api.license.entity;

public enum LicenseError {
    EXPIRED, TYPE_MISMATCH, USER_MISMATCH, VERSION_MISMATCH, EDITION_MISMATCH
}
