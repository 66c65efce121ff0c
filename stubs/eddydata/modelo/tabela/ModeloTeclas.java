/*
 * Working stand-in for the framework library's eddydata.modelo.tabela.ModeloTeclas, which no
 * registry serves. Written from its callers in package obtanix: binds the editing keys of a table
 * to the insert, alter, save, cancel and remove hooks of the screen, and keeps the table status.
 *
 * Keys: Insert inserts, F2 alters (and starts editing the cell), Ctrl+S saves, Esc cancels the
 * cell being edited or else the row, Delete removes. Any other key goes to personalizado.
 */
package eddydata.modelo.tabela;

import java.awt.event.ActionEvent;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;

public abstract class ModeloTeclas {

    private static final KeyStroke INSERIR = KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0);
    private static final KeyStroke ALTERAR = KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0);
    private static final KeyStroke SALVAR = KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK);
    private static final KeyStroke CANCELAR = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    private static final KeyStroke REMOVER = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);

    private StatusTabela statusTabela;
    private JTable tabela;
    private final Map<KeyStroke, Action> acoes = new HashMap<KeyStroke, Action>();

    public ModeloTeclas() {
        statusTabela = StatusTabela.NAVEGACAO;
    }

    public abstract StatusTabela inserir();

    public abstract StatusTabela alterar();

    public abstract StatusTabela salvar();

    public abstract StatusTabela cancelar();

    public abstract StatusTabela remover();

    /** Called for the keys that have no action here; returns the new status. */
    public StatusTabela personalizado(KeyEvent e) {
        return getStatusTabela();
    }

    public StatusTabela getStatusTabela() {
        return statusTabela;
    }

    public void setStatusTabela(StatusTabela statusTabela) {
        this.statusTabela = statusTabela;
    }

    /** Inserts a row, from navigation only. */
    public void invocarInserir() {
        if (statusTabela == StatusTabela.NAVEGACAO) {
            setStatusTabela(inserir());
        }
    }

    /** Alters the selected row, from navigation only. */
    public void invocarAlterar() {
        if (statusTabela == StatusTabela.NAVEGACAO) {
            setStatusTabela(alterar());
        }
    }

    /** Saves the row being inserted or altered. */
    public void invocarSalvar() {
        if (statusTabela != StatusTabela.NAVEGACAO) {
            setStatusTabela(salvar());
        }
    }

    /** Drops the cell being edited, then cancels the row being inserted or altered. */
    public void invocarCancelar() {
        if (statusTabela != StatusTabela.NAVEGACAO) {
            if (tabela != null && tabela.isEditing()) {
                tabela.getCellEditor().cancelCellEditing();
            }
            setStatusTabela(cancelar());
        }
    }

    /** Removes the selected row, from navigation only. */
    public void invocarRemover() {
        if (statusTabela == StatusTabela.NAVEGACAO) {
            setStatusTabela(remover());
        }
    }

    /** Binds the keys on the table, also while one of its cells is being edited. */
    public void instalar(final JTable tabela) {
        this.tabela = tabela;
        final Action iniciarEdicao = tabela.getActionMap().get("startEditing");

        associar(INSERIR, "eddyInserir", new Acao(true) {
            public void actionPerformed(ActionEvent e) {
                invocarInserir();
            }
        });
        associar(ALTERAR, "eddyAlterar", new Acao(true) {
            public void actionPerformed(ActionEvent e) {
                invocarAlterar();
                if (statusTabela != StatusTabela.NAVEGACAO && iniciarEdicao != null) {
                    iniciarEdicao.actionPerformed(e);
                }
            }

            @Override
            public boolean isEnabled() {
                return true;
            }
        });
        associar(SALVAR, "eddySalvar", new Acao(false) {
            public void actionPerformed(ActionEvent e) {
                invocarSalvar();
            }
        });
        associar(CANCELAR, "eddyCancelar", new Acao(false) {
            public void actionPerformed(ActionEvent e) {
                if (tabela.isEditing()) {
                    tabela.getCellEditor().cancelCellEditing();
                } else {
                    invocarCancelar();
                }
            }

            @Override
            public boolean isEnabled() {
                return tabela.isEditing() || super.isEnabled();
            }
        });
        associar(REMOVER, "eddyRemover", new Acao(true) {
            public void actionPerformed(ActionEvent e) {
                invocarRemover();
            }
        });

        final KeyListener outras = new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                Action acao = acoes.get(KeyStroke.getKeyStrokeForEvent(e));
                if (acao == null || !acao.isEnabled()) {
                    setStatusTabela(personalizado(e));
                }
            }
        };
        tabela.addKeyListener(outras);
        // a cell editor that holds the focus gets the same listener
        tabela.addContainerListener(new ContainerAdapter() {
            @Override
            public void componentAdded(ContainerEvent e) {
                if (!Arrays.asList(e.getChild().getKeyListeners()).contains(outras)) {
                    e.getChild().addKeyListener(outras);
                }
            }
        });
    }

    /* A key whose action does not apply in the current status is left to the cell editor. */
    private abstract class Acao extends AbstractAction {

        private final boolean naNavegacao;

        Acao(boolean naNavegacao) {
            this.naNavegacao = naNavegacao;
        }

        @Override
        public boolean isEnabled() {
            return (statusTabela == StatusTabela.NAVEGACAO) == naNavegacao;
        }
    }

    private void associar(KeyStroke tecla, String nome, Action acao) {
        tabela.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(tecla, nome);
        tabela.getActionMap().put(nome, acao);
        acoes.put(tecla, acao);
    }
}
