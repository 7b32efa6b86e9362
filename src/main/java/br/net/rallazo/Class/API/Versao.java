package br.net.rallazo.Class.API;

import com.google.gson.annotations.SerializedName;

/**
 * The server's version, read to check the connection.
 */
public class Versao {
    @SerializedName("versao")
    private String versao;
}
