/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging;

import com.google.gson.JsonElement;

import java.util.List;
import java.util.Set;

/** A user's identity and attributes, and the installations the platform lists for it. */
public class User extends UserAttributes {

    public User() {
    }

    public User(UserIdentity identity, UserAttributes attributes) {
        copyFrom(identity);
        copyFrom(attributes);
    }

    @Override
    Object decode(String name, JsonElement element) {
        switch (name) {
            case "phones":
            case "emails":
            case "tags":
                return strings(element);
            case "birthday":
                return new CustomAttributeValue(element.getAsString(), CustomAttributeValue.Type.Date).dateValue();
            case "gender":
                return UserAttributes.Gender.valueOf(element.getAsString());
            case "installations":
                return installations(element);
            default:
                return super.decode(name, element);
        }
    }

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

    public List<Installation> getInstallations() {
        return get("installations");
    }
}
