/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging;

import java.util.Set;

public class UserIdentity extends TrackedFields {
    public String getExternalUserId() {
        return get("externalUserId");
    }

    public void setExternalUserId(String externalUserId) {
        set("externalUserId", externalUserId);
    }

    public Set<String> getPhones() {
        return get("phones");
    }

    public void setPhones(Set<String> phones) {
        set("phones", phones);
    }

    public Set<String> getEmails() {
        return get("emails");
    }

    public void setEmails(Set<String> emails) {
        set("emails", emails);
    }
}
