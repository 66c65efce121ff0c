package obtanix;

import componente.Acesso;

/**
 * Modal confirmation that closes the item in negotiation with the supplier's current offer, shown
 * as in PregaoConfirmaLance; resultado is true only when confirmed.
 */
public class PregaoEncerrarItem extends PregaoConfirmaLance {

    public PregaoEncerrarItem(Acesso acesso, String item, String fornecedor, double valor, boolean unitario, double quantidade) {
        // Same layout and same result rule as the parent. Only the title and question differ.
        super("Encerrar Item", "Encerrar o item com a oferta abaixo?", item, fornecedor, valor, unitario, quantidade);
    }
}
