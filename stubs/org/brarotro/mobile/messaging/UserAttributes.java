/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging;

import java.util.Date;
import java.util.Set;

public class UserAttributes extends TrackedFields {
    public enum Gender {Male, Female}

    public String getFirstName() {
        return get("firstName");
    }

    public void setFirstName(String firstName) {
        set("firstName", firstName);
    }

    public String getLastName() {
        return get("lastName");
    }

    public void setLastName(String lastName) {
        set("lastName", lastName);
    }

    public String getMiddleName() {
        return get("middleName");
    }

    public void setMiddleName(String middleName) {
        set("middleName", middleName);
    }

    public UserAttributes.Gender getGender() {
        return get("gender");
    }

    public void setGender(UserAttributes.Gender gender) {
        set("gender", gender);
    }

    public Date getBirthday() {
        return get("birthday");
    }

    public void setBirthday(Date birthday) {
        set("birthday", birthday);
    }

    public Set<String> getTags() {
        return get("tags");
    }

    public void setTags(Set<String> tags) {
        set("tags", tags);
    }
}
