/*
 * Lists the registration minutes of one organ and exercise in a searchable grid, limited to one
 * process when id_processo is given. condicoesSqlGrid narrows getGridSql, and the filter and sort
 * lists give the ModeloAbstratoBusca base class the columns a user may search. Inserting or
 * editing hides the grid and menu and shows an AtaRegistroCad panel, whose callback restores them
 * and refills the grid. Deletion removes the item rows and then the minute in one transaction.
 */
package obtanix.ataRegistro;

import componente.Acesso;
import componente.Callback;
import componente.EddyStatement;
import componente.Util;

import eddydata.modelo.ModeloCadastro;
import eddydata.modelo.abstrato.ModeloAbstratoBusca;
import eddydata.modelo.tabela.EddyTableModel;

import java.sql.Types;

import javax.swing.JOptionPane;

public class AtaRegistro extends ModeloAbstratoBusca {

	private Callback callback;
	private Acesso acesso;
	private String login;
	private String id_aplicativo;
	private boolean administrador;
	private String id_orgao;
	private int id_exercicio;
	private String id_processo;

	public AtaRegistro(Acesso acesso, Callback callback, String login, String id_aplicativo, boolean administrador,
			String id_processo, int id_exercicio, String id_orgao) {
		super(acesso, "Ata de Registro");
		this.login = login;
		this.callback = callback;
		this.id_aplicativo = id_aplicativo;
		this.administrador = administrador;
		this.acesso = acesso;
		this.id_orgao = id_orgao;
		this.id_exercicio = id_exercicio;
		this.id_processo = id_processo;

		// Only column 0, Número, goes through the ####/#### mask, and other cells pass unchanged.
		// The filter is registered before preencherGrid, so the first fill is already formatted.
		super.addExternalFilter(new EddyTableModel.ExternalFilter() {
			@Override
			public Object filter(EddyTableModel eddyModel, Object val, int row, int col) {
				if (col == 0) {
					return Util.mascarar("####/####", val.toString());
				} else {
					return val;
				}
			}
		});
		preencherGrid();

	}

	@Override
	protected String condicoesSqlGrid() {
		// id_exercicio is an int and is appended unquoted, while the organ and the process are
		// quoted. With id_processo null the process clause is left out, so every process of that
		// organ and exercise is listed.
		return "ar.id_orgao = " + Util.quotarStr(this.id_orgao) + " and ar.id_exercicio = " + this.id_exercicio
				+ ((this.id_processo != null) ? (" AND AR.ID_PROCESSO=" + Util.quotarStr(this.id_processo)) : "");
	}

	@Override
	protected void inserir() {
		cadastro(ModeloCadastro.TipoOperacao.insercao, null);

	}

	@Override
	protected void alterar() {
		final String[] chave = getChaveSelecao();
		if (chave == null) {
			Util.mensagemInformacao("Selecione um item!");
		} else {
			cadastro(ModeloCadastro.TipoOperacao.alteracao, chave);
		}

	}

	@SuppressWarnings("deprecation")
	protected void cadastro(ModeloCadastro.TipoOperacao operacao, String[] chave) {
		// Any key passed with an insertion is dropped, so the edit panel opens for a new row.
		if (operacao == ModeloCadastro.TipoOperacao.insercao)
			chave = null;

		final AtaRegistroCad cad = new AtaRegistroCad(acesso, chave);

		// The callback undoes the steps below: it removes the panel, shows the grid and menu again
		// and refills the grid.
		cad.setCallback(new Callback() {

			@Override
			public void acao() {
				remove(cad);
				exibirGrid(true);
				pnlMenuPrincipal.setVisible(true);
				preencherGrid();
			}
		});

		exibirGrid(false);
		pnlMenuPrincipal.setVisible(false);
		this.add(cad);
		cad.setVisible(true);
		cad.requestFocus();

	}

	@Override
	protected String getTabela() {
		return "OBTANIX_ATAREGISTRO";
	}

	@Override
	protected String[] getGridColunas() {
		return new String[] { "Número", "Processo", "Fornecedor", "Início", "Término" };
	}

	/**
	 * The select list ends with AR.ID_ORGAO, AR.ID_EXERCICIO and AR.ID_FORNECEDOR. These have no
	 * grid title but complete the four key columns from getChavePrimaria.
	 */
	@Override
	protected String getGridSql() {

		// DISTINCT is needed because the join with the item and material tables returns one row
		// per item. The outer joins keep a minute with no items in the grid. The joins exist only
		// so the grid can be filtered by material.
		return " SELECT DISTINCT AR.ID_ATAREGISTRO, AR.ID_PROCESSO, F.NOME, AR.INICIO, AR.TERMINO,"
				+ " AR.ID_ORGAO, AR.ID_EXERCICIO, AR.ID_FORNECEDOR " + " FROM OBTANIX_ATAREGISTRO AR "
				+ " INNER JOIN FORNECEDOR F on (AR.ID_FORNECEDOR = F.ID_FORNECEDOR and AR.ID_ORGAO = F.ID_ORGAO)"
				+ " LEFT JOIN OBTANIX_ATAREGISTRO_ITEM ARI"
				+ " ON AR.ID_ATAREGISTRO=ARI.ID_ATAREGISTRO AND AR.ID_ORGAO = ARI.ID_ORGAO AND AR.ID_EXERCICIO = ARI.ID_EXERCICIO "
				+ " LEFT JOIN ESTOQUE_MATERIAL EM ON ARI.ID_MATERIAL = EM.ID_MATERIAL";
	}

	@Override
	protected int[] getGridColunasTamanho() {
		return new int[] { 65, 65, 400, 65, 65 };
	}

	@Override
	protected String[] getFiltrarNomes() {
		// The seven names pair by position with getFiltrarCampos and getFiltrarTipo, so all three
		// arrays must keep the same length and order.
		return new String[] { "Número", "Processo", "Fornecedor", "Início", "Término","Cód Material","Nome Material" };
	}

	@Override
	protected String[] getFiltrarCampos() {
		return new String[] { "AR.ID_ATAREGISTRO", "AR.ID_PROCESSO", "F.NOME", "AR.INICIO", "AR.TERMINO",
								"EM.ID_MATERIAL","EM.NOME" };
	}

	@Override
	protected int[] getFiltrarTipo() {
		return new int[] { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.DATE, Types.DATE, Types.VARCHAR, Types.VARCHAR };

	}

	@Override
	protected String[] getOrdenarNomes() {
		return getFiltrarNomes();
	}

	@Override
	protected String[] getOrdenarCampos() {
		return getFiltrarCampos();
	}

	@Override
	protected String[] getChavePrimaria() {
		return new String[] { "ID_ATAREGISTRO", "ID_ORGAO", "ID_EXERCICIO", "ID_FORNECEDOR" };
	}

	@Override
	protected boolean remover(String[] chave) {
		final String[] opcoes = { "Sim", "Não" };
		// Index 0 is Sim; choosing Não or closing the dialog skips the deletion.
		if (JOptionPane.showOptionDialog(this, "Deseja exluir a ata de registro?", "Confirmacao",
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, opcoes, opcoes[0]) == 0) {
			EddyStatement s = null;
			try {

				// Items are deleted first, then the minute, on one transaction that is committed
				// after the second delete; a failure in either rolls both back. Both deletes match
				// only the first three key parts, so chave[3] does not narrow them.
				String sql = "delete from "
					    + "OBTANIX_ATAREGISTRO_ITEM" + " where "
					    + " ID_ATAREGISTRO" + "=" + Util.quotarStr(chave[0]) + " and "
					    + " ID_ORGAO" + "=" + Util.quotarStr(chave[1]) + " and "
					    + " ID_EXERCICIO" + "=" + Util.quotarStr(chave[2]);

					s = new EddyStatement(getTransacao(), getTransacao().getSgbd());
					s.executeUpdate(sql);
					s.close();

					sql = "delete from "
					    + "OBTANIX_ATAREGISTRO" + " where "
					    + " ID_ATAREGISTRO" + "=" + Util.quotarStr(chave[0]) + " and "
					    + " ID_ORGAO" + "=" + Util.quotarStr(chave[1]) + " and "
					    + " ID_EXERCICIO" + "=" + Util.quotarStr(chave[2]);
					    
					s = new EddyStatement(getTransacao(), getTransacao().getSgbd());
					s.executeUpdate(sql);
					s.close();

				getTransacao().commit();
			} catch (Exception e) {
				try {
					getTransacao().rollback();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				Util.erro("Falha ao excluir a ata de registro.", e);
			} finally {
				try {
					if (s != null)
						s.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
		// The grid is refilled whether the user confirmed, declined or the delete failed, and
		// false is returned in every case.
		super.preencherGrid();
		return false;
	}

	@Override
	protected void aoFechar() {
		if (callback != null) {
			callback.acao();
		}
	}

}
