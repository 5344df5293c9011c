package tv.selridor.ptools.activation;

import javax.activation.MimeType;

/**
 * <p>
 * Auftrag des Interfaces ist es, Hilfsklassen für MIME-Types bereitzustellen.
 * 
 */
public interface pHasMimeType {
   /**
    * Liefert den entsprechenden MIME-Type Wert. Dieser Wert kann 
    * für den Content-Type des HTTP/S Headers mit weggeschickt werden.
    * 
    * @return Getter auf den entsprechenden MIME-Type des Response/Requestes.
    */
   public MimeType getMimeType();
}
