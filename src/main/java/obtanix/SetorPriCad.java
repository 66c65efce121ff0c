/*
 * Builds a Swing form with a read-only code field and a name field over the OBTANIX_SETOR table,
 * and saves it through the ModeloCadastro base class. The constructor lays out the components.
 * iniciarCadastro then registers the table and the ID_SETOR key, binds pnlCentro, and either
 * proposes a code from getKey or loads the row for editing. The buttons route to salvarRegistro or
 * fechar. salvarRegistro checks permitirSalvar, runs the base class's generated insert or update
 * on the shared transaction and commits only when exactly one row changed. The operacao field
 * selects the insert or update SQL, and novoRegistro resets it to insertion.
 */
package obtanix;

import componente.Acesso;
import componente.Callback;
import componente.Util;

import eddydata.modelo.ModeloCadastro;
import eddydata.sql.CampoValor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.sql.ResultSet;
import java.sql.Types;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Edit panel for one OBTANIX_SETOR row, keyed by ID_SETOR. A null key opens it for insertion,
 * any other key for editing. Closing runs the optional callback so the owning screen can refresh.
 */
public class SetorPriCad extends ModeloCadastro {

    private Callback callback;
    private Acesso acesso;
    /**
     * Picks the SQL in salvarRegistro; iniciarCadastro sets it before the constructor returns, and
     * novoRegistro resets it to insercao.
     */
    private TipoOperacao operacao;
    private CampoValor campoId_setor;
    /**
     * Kept from the last getKey call, which closes its statement after reading it.
     */
    private ResultSet qry;
    private JButton btnCancelar;
    private JButton btnSalvarFechar;
    private JButton btnSalvarNovo;
    private JLabel jLabel3;
    private JLabel jLabel5;
    private JLabel jLabel8;
    private JSeparator jSeparator5;
    private JSeparator jSeparator6;
    private JPanel pnlBaixo;
    private JPanel pnlCentro;
    private JPanel pnlTopo;
    private JTextField txtCodigo;
    private JTextField txtNome;

    /**
     * pnlBaixo, which holds the buttons, is not added to the border layout itself but is placed as
     * the last row of pnlCentro's group layout, so the buttons sit inside the container later
     * handed to addContainer.
     */
    private void initComponents() {

        pnlTopo = new JPanel();
        jLabel8 = new JLabel();
        jSeparator6 = new JSeparator();
        pnlCentro = new JPanel();
        jLabel3 = new JLabel();
        txtCodigo = new JTextField();
        jLabel5 = new JLabel();
        txtNome = new JTextField();
        pnlBaixo = new JPanel();
        jSeparator5 = new JSeparator();
        btnSalvarFechar = new JButton();
        btnCancelar = new JButton();
        btnSalvarNovo = new JButton();

        setLayout(new BorderLayout());

        // When the panel itself gets focus, the focus is passed on to the name field, so an owner
        // calling requestFocus on this panel lands the cursor in txtNome.
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent evt) {
                formFocusGained(evt);
            }
        });

        pnlTopo.setBackground(new Color(255, 255, 255));
        pnlTopo.setPreferredSize(new Dimension(100, 23));

        jLabel8.setFont(new Font("Dialog", 1, 11));
        jLabel8.setText("Dados do Setor:");

        jSeparator6.setBackground(new Color(238, 238, 238));
        jSeparator6.setForeground(new Color(0, 102, 0));

        GroupLayout pnlTopoLayout = new GroupLayout(pnlTopo);
        pnlTopo.setLayout(pnlTopoLayout);
        pnlTopoLayout.setHorizontalGroup(
            pnlTopoLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jSeparator6, GroupLayout.DEFAULT_SIZE, 379, Short.MAX_VALUE)
            .add(pnlTopoLayout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel8)
                .addContainerGap(279, Short.MAX_VALUE))
        );
        pnlTopoLayout.setVerticalGroup(
            pnlTopoLayout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, pnlTopoLayout.createSequentialGroup()
                .add(jLabel8)
                .addPreferredGap(LayoutStyle.RELATED, 7, Short.MAX_VALUE)
                .add(jSeparator6, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );

        add(pnlTopo, BorderLayout.NORTH);

        pnlCentro.setBackground(new Color(255, 255, 255));

        jLabel3.setFont(new Font("Dialog", 0, 10));
        jLabel3.setText("C\u00f3digo:");

        // The user cannot type the code: it comes from getKey on insertion or from the loaded row
        // on editing.
        txtCodigo.setEditable(false);
        // The name matches the ID_SETOR key column registered in iniciarCadastro; txtNome is
        // likewise named NOME.
        txtCodigo.setName("ID_SETOR");
        txtCodigo.setPreferredSize(new Dimension(128, 21));

        jLabel5.setFont(new Font("Dialog", 0, 10));
        jLabel5.setText("Nome:");

        txtNome.setName("NOME");
        txtNome.setPreferredSize(new Dimension(67, 21));

        pnlBaixo.setBackground(new Color(255, 255, 255));

        jSeparator5.setBackground(new Color(238, 238, 238));
        jSeparator5.setForeground(new Color(0, 102, 0));

        btnSalvarFechar.setBackground(new Color(204, 204, 204));
        btnSalvarFechar.setFont(new Font("Dialog", 0, 11));
        btnSalvarFechar.setMnemonic('F');
        btnSalvarFechar.setText("Salvar & Fechar");
        btnSalvarFechar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSalvarFecharActionPerformed(evt);
            }
        });

        btnCancelar.setBackground(new Color(204, 204, 204));
        btnCancelar.setFont(new Font("Dialog", 0, 11));
        btnCancelar.setMnemonic('C');
        btnCancelar.setText("Cancelar");
        btnCancelar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCancelarActionPerformed(evt);
            }
        });

        btnSalvarNovo.setBackground(new Color(204, 204, 204));
        btnSalvarNovo.setFont(new Font("Dialog", 0, 11));
        btnSalvarNovo.setMnemonic('O');
        btnSalvarNovo.setText("Salvar & Novo");
        btnSalvarNovo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSalvarNovoActionPerformed(evt);
            }
        });

        GroupLayout pnlBaixoLayout = new GroupLayout(pnlBaixo);
        pnlBaixo.setLayout(pnlBaixoLayout);
        pnlBaixoLayout.setHorizontalGroup(
            pnlBaixoLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jSeparator5, GroupLayout.DEFAULT_SIZE, 355, Short.MAX_VALUE)
            .add(pnlBaixoLayout.createSequentialGroup()
                .addContainerGap()
                .add(btnSalvarNovo)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(btnSalvarFechar)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(btnCancelar, GroupLayout.PREFERRED_SIZE, 95, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        pnlBaixoLayout.setVerticalGroup(
            pnlBaixoLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlBaixoLayout.createSequentialGroup()
                .add(jSeparator5, GroupLayout.PREFERRED_SIZE, 2, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pnlBaixoLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(btnSalvarFechar)
                    .add(btnCancelar)
                    .add(btnSalvarNovo))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        GroupLayout pnlCentroLayout = new GroupLayout(pnlCentro);
        pnlCentro.setLayout(pnlCentroLayout);
        pnlCentroLayout.setHorizontalGroup(
            pnlCentroLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlCentroLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnlCentroLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(jLabel3)
                    .add(txtCodigo, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                    .add(txtNome, GroupLayout.DEFAULT_SIZE, 355, Short.MAX_VALUE)
                    .add(jLabel5)
                    .add(pnlBaixo, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        pnlCentroLayout.setVerticalGroup(
            pnlCentroLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlCentroLayout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel3)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(txtCodigo, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jLabel5)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(txtNome, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
                .add(15, 15, 15)
                .add(pnlBaixo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        add(pnlCentro, BorderLayout.CENTER);
    }

    private void formFocusGained(FocusEvent evt) {
        txtNome.requestFocus();
    }

    private void btnSalvarNovoActionPerformed(ActionEvent evt) {
        salvarRegistro(true);
    }

    private void btnCancelarActionPerformed(ActionEvent evt) {
        cancelar();
    }

    private void btnSalvarFecharActionPerformed(ActionEvent evt) {
        salvarRegistro(false);
    }

    /**
     * initComponents must run before iniciarCadastro, which writes to txtCodigo and hands
     * pnlCentro to the base class; in the other order those fields would still be null.
     */
    public SetorPriCad(Acesso acesso, String[] valorChavePrimaria) {
        super(acesso);
        this.acesso = acesso;
        initComponents();
        iniciarCadastro(valorChavePrimaria);
    }

    private void iniciarCadastro(String[] valorChavePrimaria) {

        super.setTabela("OBTANIX_SETOR");
        // The key is declared as VARCHAR with no value; setValor then supplies the value, or null
        // for a new row.
        super.getChavePrimaria().addCampo("ID_SETOR", Types.VARCHAR, null);

        super.setValor(valorChavePrimaria);

        super.addContainer(pnlCentro);

        // A null key array means a new record: no row is loaded and the code field gets the next
        // number. Any non-null array is treated as an existing key and loaded with
        // preencherCampos.
        if (valorChavePrimaria == null) { // inserção
            operacao = TipoOperacao.insercao;
            txtCodigo.setText(getKey());
            txtNome.requestFocus();
        } else { // alteração
            operacao = TipoOperacao.alteracao;
            super.preencherCampos(true);
        }
    }

    private void cancelar() {
        fechar();
    }

    @Override
    protected void antesInserir() {
    }

    /**
     * Saves the current fields. A count of 1 commits. A count of 0 or more than 1 rolls back and
     * reports an error. After a successful save, inserirNovo true resets the form for another insert
     * and false closes it. A failed save keeps the form open with what the user typed.
     */
    public void salvarRegistro(boolean inserirNovo) {

        // A blank name stops the save before the transaction is touched, so nothing is rolled
        // back.
        if (!permitirSalvar()) {
            return;
        }

        int registrosAfetados = 0;

        try {

            String sql;

            switch (operacao) {
                case insercao:
                    sql = super.gerarSqlInsercao();
                    registrosAfetados = acesso.executarUpdate(getTransacao(), sql);
                    break;
                case alteracao:
                    sql = super.gerarSqlAlteracao();
                    registrosAfetados = acesso.executarUpdate(getTransacao(), sql);
                    break;
            }

            // A count of zero throws into the catch below, which rolls back and shows the error. A
            // count above one rolls back here and then throws into the same catch. A failed commit
            // also lands there, leaving the form open.
            if (registrosAfetados == 0) {
                throw new Exception("O registro não foi salvo.", null);
            } else if (registrosAfetados == 1) {
                getTransacao().commit();
            } else if (registrosAfetados > 1) {
                getTransacao().rollback();
                throw new Exception("Múltiplos registros afetados.");
            }

        } catch (Exception e) {
            try {
                getTransacao().rollback();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Util.erro("Falha ao salvar registro.", e);
            return;
        }

        // Reached only after a commit, since every failure path returned above.
        if (inserirNovo) {
            novoRegistro();
        } else {
            fechar();
        }

    }

    /**
     * The code is written last, after pnlCentro, which contains txtCodigo, has been cleared.
     * getKey runs after novaTransacao, so it reads the maximum through the new transaction, which
     * sees the row just committed. Example: after saving 7 as the highest code, the next form
     * shows 8.
     */
    private void novoRegistro() {
        operacao = TipoOperacao.insercao;
        super.setValor(null);
        Util.limparCampos(pnlCentro);
        novaTransacao();
        txtNome.requestFocus();
        txtCodigo.setText(getKey());


    }

    /**
     * The callback runs after super.fechar(), so the owner reacts only after the base class's
     * closing work. With no callback set, nothing more happens.
     */
    @Override
    public void fechar() {

        super.fechar();

        if (callback != null) {
            callback.acao();
        }
    }

    private boolean permitirSalvar() {

        // Only an empty string is rejected; a name of two spaces has length 2 and passes.
        if (txtNome.getText().length() == 0) {
            Util.mensagemAlerta("É necessario digitar um nome para o setor");
            return false;
        } else {
            return true;
        }


    }

    public Callback getCallback() {
        return callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Returns one more than the largest ID_SETOR read as an integer, so 41 gives "42". On an empty
     * table MAX yields SQL NULL, which getInt reads as 0, so the first code is "1". An aggregate
     * query returns one row, so the result of next() is not checked. An SQL error is wrapped in a
     * RuntimeException, which escapes the constructor when it happens during iniciarCadastro.
     */
    public String getKey() {
        try {
            String sql = "select max(ID_SETOR) from OBTANIX_SETOR";
            qry = getTransacao().createEddyStatement().executeQuery(sql);
            try {
                qry.next();
                return Integer.toString(qry.getInt(1) + 1);
            } finally {
                // The statement is closed on both the success path and the failure path.
                qry.getStatement().close();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
