// Part of the stand-in Bamboo host, standing in for UPM's PluginLicenseManager: there is no licence
// here. Nothing in the host sets one; only a test's own call to setLicenseForTests does.
package stubs.host;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public final class StandInPluginLicenseManager implements PluginLicenseManager {
    private volatile PluginLicense license;

    @Override
    public Option<PluginLicense> getLicense() {
        PluginLicense current = license;
        return null == current ? Option.none() : Option.some(current);
    }

    /** For tests only: the licence getLicense answers from now on (null: none again). */
    public void setLicenseForTests(PluginLicense license) {
        this.license = license;
    }
}
