package com.obrira.koala.event;

import com.obrira.koala.entity.User;

/**
 * Posted on the event bus after a successful login, carrying the logged-in user.
 */
public class LoginEvent {
    private User user;

    public LoginEvent(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
