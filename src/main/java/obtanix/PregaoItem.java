package obtanix;

/**
 * One item of the pregão as the bidding screens walk through it: id_processo_item, descricao,
 * reducao, criterio, quantidade and ordem of OBTANIX_PROCESSO_ITEM. Criteria 1 and 3 judge the
 * item by its total value, 0 and 2 by its unit price.
 */
public class PregaoItem {

    public int id_item;
    public String nome;
    public double reducao;
    public int criterio;
    public double quantidade;
    public int ordem;
    public boolean julgar_total;

    /** The trailing flag is always true at every caller and nothing reads it back. */
    public PregaoItem(int id_item, String nome, double reducao, int criterio, double quantidade, int ordem, boolean ativo) {
        this.id_item = id_item;
        this.nome = nome;
        this.reducao = reducao;
        this.criterio = criterio;
        this.quantidade = quantidade;
        this.ordem = ordem;
        // Worked out once here. Changing criterio afterwards does not update julgar_total.
        this.julgar_total = criterio == 1 || criterio == 3;
    }
}
