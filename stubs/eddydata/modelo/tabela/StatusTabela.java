/*
 * Working stand-in for the framework library's eddydata.modelo.tabela.StatusTabela, which no
 * registry serves. Written from its callers in package obtanix: the state of an editable table.
 */
package eddydata.modelo.tabela;

public enum StatusTabela {
    NAVEGACAO, INSERCAO, ALTERACAO
}
