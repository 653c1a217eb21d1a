/*
 * A common getter and setter contract shared by users and groups, so other code can handle either
 * one the same way.
 */
package com.solnevex.peppertalk;

import java.util.List;

public interface Participant {
    void setId(String id);

    String getId();

    void setName(String name);

    String getName();

    void setImageUrl(String imageUrl);

    String getImageUrl();

    void setMembers(List<String> members);

    List<String> getMembers();

    void setOwner(String owner);

    String getOwner();
}
