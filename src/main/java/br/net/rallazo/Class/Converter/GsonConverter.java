package br.net.rallazo.Class.Converter;

import com.google.gson.Gson;

import io.objectbox.converter.PropertyConverter;

import java.lang.reflect.Type;

/**
 * Stores an entity's nested object or list as its JSON text in one String property. Each
 * subclass names the field's type; ObjectBox creates it through its no-argument constructor.
 */
public abstract class GsonConverter<T> implements PropertyConverter<T, String> {
    private static final Gson GSON = new Gson();

    private final Type tipo;

    protected GsonConverter(Type tipo) {
        this.tipo = tipo;
    }

    @Override
    public T convertToEntityProperty(String valor) {
        return valor == null ? null : GSON.fromJson(valor, tipo);
    }

    @Override
    public String convertToDatabaseValue(T valor) {
        return valor == null ? null : GSON.toJson(valor, tipo);
    }
}
