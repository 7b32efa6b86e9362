/*
 * Writes an ImagensSalvas record to ObjectBox in a single collect call. The key is codAtendimento,
 * the photo list is turned into one stored string by ImagemSalvaListConverter, and the signature
 * path is stored as is. The property ids come from ImagensSalvasInfo, so both must stay in step.
 */
package br.net.rallazo.Class.Fechamento.Imagem;

import br.net.rallazo.Class.Converter.Fechamento.ImagemSalvaListConverter;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.List;

/**
 * Cursor that writes ImagensSalvas records; a property id of 0 in a collect call marks a null value.
 */
public final class ImagensSalvasCursor extends Cursor<ImagensSalvas> {
    private static final ImagensSalvasInfo.ImagensSalvasIdGetter idGetter = ImagensSalvasInfo.idGetter;
    private static final int imagensId = ImagensSalvasInfo.imagensProperty.id;
    private static final int caminhoAssinaturaId = ImagensSalvasInfo.caminhoAssinaturaProperty.id;

    private final ImagemSalvaListConverter imagensConverter = new ImagemSalvaListConverter();

    public ImagensSalvasCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, ImagensSalvasInfo.instance, boxStore);
    }

    @Override
    public final long getId(ImagensSalvas entity) {
        return idGetter.getId(entity);
    }

    @Override
    public final long put(ImagensSalvas entity) {
        List<ImagemSalva> imagens = entity.getImagens();
        // A null list is skipped entirely; the converter is called only when this id is non-zero.
        int __idImagens = imagens != null ? imagensId : 0;
        String caminhoAssinatura = entity.getCaminhoAssinatura();
        int __idCaminhoAssinatura = caminhoAssinatura != null ? caminhoAssinaturaId : 0;
        Long codAtendimento = entity.getCodAtendimento();
        // One call carries both FIRST and COMPLETE, because two string slots are enough. A null
        // key is sent as 0, which makes the store assign a new id; the unused slots are passed as
        // 0 and null.
        long __assignedId = collect400000(cursor, codAtendimento != null ? codAtendimento : 0, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
                __idImagens, __idImagens != 0 ? imagensConverter.convertToDatabaseValue(imagens) : null, __idCaminhoAssinatura, caminhoAssinatura, 0, null, 0, null);
        // Writes the key the store settled on back into the entity, so a later put updates the
        // same record.
        entity.setCodAtendimento(__assignedId);
        return __assignedId;
    }

    /**
     * ObjectBox uses this factory, through ImagensSalvasInfo.cursorFactory, to open a cursor for
     * each transaction.
     */
    static final class ImagensSalvasCursorFactory implements CursorFactory<ImagensSalvas> {
        @Override
        public Cursor<ImagensSalvas> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new ImagensSalvasCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
