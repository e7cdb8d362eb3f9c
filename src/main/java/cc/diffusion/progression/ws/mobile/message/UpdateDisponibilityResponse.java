package cc.diffusion.progression.ws.mobile.message;

/**
 * <p>
 * Classe Java pour updateDisponibilityResponse complex type.
 * 
 * <p>
 * Le fragment de sch√©ma suivant indique le contenu attendu figurer dans cette
 * classe.
 * 
 * <pre>
 * &lt;complexType name="updateDisponibilityResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
public class UpdateDisponibilityResponse {
}
