package br.net.rallazo.Class.API;

import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to a sign-in: the token each request carries.
 */
public class ApiResponse {
    @SerializedName("token")
    private String token;

    public String getToken() {
        return token;
    }
}
