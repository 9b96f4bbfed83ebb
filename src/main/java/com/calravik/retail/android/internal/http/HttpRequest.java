/*
 * Holds a request's URI, method, headers, optional body and optional credentials in final fields.
 * Equality and hashing cover all five fields, so two requests built from equal parts are equal.
 * Credentials pairs a nullable username with a required password.
 */
package com.calravik.retail.android.internal.http;

import com.calravik.retail.android.internal.util.Option;

import java.net.URI;
import java.util.Map;
import java.util.Objects;

/**
 * Wraps HTTP-request information a HTTP client requires to perform a request.
 */
public final class HttpRequest {

    public final URI uri;
    public final HttpMethod method;
    final Map<String, String> headers;
    final Option<String> body;
    final Option<Credentials> auth;

    public HttpRequest(URI uri, HttpMethod method, Option<Credentials> auth, Map<String, String> headers, Option<String> body) {
        this.uri = uri;
        this.method = method;
        this.headers = headers;
        this.body = body;
        this.auth = auth;
    }

    public enum HttpMethod {
        GET, POST, PUT, DELETE
    }

    public static final class Credentials {

        final String username;
        final String password;

        /**
         * The password must be non-null and is checked after the username is assigned; the
         * username may be null, which equals and hashCode handle through Objects.
         */
        public Credentials(String username, String password) {
            this.username = username;
            Objects.requireNonNull(password, "password");
            this.password = password;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Credentials that = (Credentials) o;
            // The password is compared directly because the constructor guarantees it is non-null.
            if (!password.equals(that.password)) return false;
            return Objects.equals(username, that.username);
        }

        @Override
        public int hashCode() {
            int result = Objects.hashCode(username);
            result = 31 * result + password.hashCode();
            return result;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HttpRequest that = (HttpRequest) o;

        // Each field is compared null-safely, so two requests whose fields are null in the same
        // places can still be equal.
        if (body != null ? !body.equals(that.body) : that.body != null) return false;
        if (auth != null ? !auth.equals(that.auth) : that.auth != null) return false;
        if (headers != null ? !headers.equals(that.headers) : that.headers != null) return false;
        if (method != that.method) return false;
        return uri != null ? uri.equals(that.uri) : that.uri == null;

    }

    @Override
    public int hashCode() {
        // Combines the same five fields that equals compares, using multiplier 31 with null
        // counted as 0, so equal requests hash alike.
        int result = uri != null ? uri.hashCode() : 0;
        result = 31 * result + (method != null ? method.hashCode() : 0);
        result = 31 * result + (headers != null ? headers.hashCode() : 0);
        result = 31 * result + (body != null ? body.hashCode() : 0);
        result = 31 * result + (auth != null ? auth.hashCode() : 0);
        return result;
    }
}
