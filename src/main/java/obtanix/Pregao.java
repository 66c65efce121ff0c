/*
 * Lists processes of modality 7 for the current órgão and exercício that have at least one item
 * and no value in iniciado, and opens a PregaoCad editor to create or edit one. When
 * Global.processo is already set, the constructor skips the grid and opens that process at once.
 * In that case the editor's callback is passed on to the caller's callback instead of returning to
 * the grid. The delete action is relabelled "F5 - Reiniciar". Through remover it removes the
 * process's lances, negociações, cotações and proponentes, and clears the status of its items, all
 * in one transaction.
 */
package obtanix;

import componente.Acesso;
import componente.Callback;
import componente.EddyStatement;
import componente.Util;

import eddydata.modelo.ModeloCadastro;
import eddydata.modelo.abstrato.ModeloAbstratoBusca;

import java.sql.SQLException;

import javax.swing.JOptionPane;

public class Pregao extends ModeloAbstratoBusca {

	private Callback callback;
	private Acesso acesso;
	private String login;
	private String id_aplicativo;
	private boolean administrador;

	/**
	 * The acesso value is kept both here and in the superclass because cadastro and remover need
	 * it. The grid is filled only when there is no current process, so the editor-only path never
	 * runs the grid query.
	 */
	public Pregao(Acesso acesso, Callback callback, String login,
			String id_aplicativo, boolean administrador) {
		super(acesso, "Abertura de Sessão");
		this.login = login;
		this.callback = callback;
		this.id_aplicativo = id_aplicativo;
		this.administrador = administrador;
		this.acesso = acesso;
		lblExcluir.setVisible(true);
		lblExcluir.setText("F5 - Reiniciar");

		if (Global.processo == null) {
			preencherGrid();
		} else {
			// The key follows getChavePrimaria's order: process, modality, exercise, órgão. Text
			// values are quoted because remover and PregaoCad use the entries as SQL literals.
			cadastro(ModeloCadastro.TipoOperacao.alteracao, new String[] {
					Util.quotarStr(Global.processo.getId_processo()),
					Global.processo.getId_modalidade() + "",
					Global.exercicio + "",
					Util.quotarStr(Global.Orgao.id) });
		}

	}

	@Override
	protected String condicoesSqlGrid() {
		// These filters pair with getGridSql's alias P. "iniciado is null" keeps only processes
		// that have not been started.
		return "P.id_orgao = "
				+ Util.quotarStr(Global.Orgao.id)
				+ " and P.id_exercicio = "
				+ Global.exercicio
				+ " and P.id_modalidade = 7"
				+ " and iniciado is null";
	}

	@Override
	protected void inserir() {
		cadastro(ModeloCadastro.TipoOperacao.insercao, null);
	}

	@Override
	protected void alterar() {
		String[] chave = getChaveSelecao();
		if (chave == null) {
			Util.mensagemInformacao("Selecione um item!");
		} else {
			cadastro(ModeloCadastro.TipoOperacao.alteracao, chave);
		}
	}

	/**
	 * For an insertion any key passed in is dropped, so PregaoCad opens blank.
	 */
	protected void cadastro(ModeloCadastro.TipoOperacao operacao, String[] chave) {
		if (operacao == ModeloCadastro.TipoOperacao.insercao) {
			chave = null;
		}
		final PregaoCad cad = new PregaoCad(acesso, chave, false);
		cad.setCallback(new Callback() {

			@Override
			public void acao() {
				// Without a current process the editor is removed and the grid is shown and
				// reloaded. With one, the outer callback is told instead, if there is one.
				if (Global.processo == null) {
					remove(cad);
					exibirGrid(true);
					preencherGrid();
				} else {
					if (callback != null) {
						callback.acao();
					}
				}
			}
		});
		// The grid is hidden before the editor is added, so the editor takes its place in this
		// container.
		exibirGrid(false);
		add(cad);
		cad.setVisible(true);
		cad.requestFocus();
	}

	@Override
	protected String getTabela() {
		return "obtanix_processo";
	}

	@Override
	protected String[] getGridColunas() {
		return new String[] { "Código", "Descrição" };
	}

	@Override
	protected String getGridSql() {
		// DISTINCT is needed because the join with obtanix_processo_item returns one row per item.
		// For example, an id_processo of "00122023" shows as "0012/2023", built from characters
		// 1–4, a slash, then characters 5–8.
		return "SELECT DISTINCT substring(P.id_processo from 1 for 4) || '/' || substring(P.id_processo from 5 for 4) as id_processo_formatado"
				+ ", P.objeto, P.id_modalidade, P.id_exercicio, P.id_orgao, p.id_processo "
				+
				"FROM obtanix_processo P "
				+ "inner join obtanix_processo_item lpi on (p.id_processo=lpi.id_processo and p.id_orgao=lpi.id_orgao and p.id_exercicio=lpi.id_exercicio and p.id_modalidade=lpi.id_modalidade)";
	}

	@Override
	protected int[] getGridColunasTamanho() {
		return new int[] { 65, 400 };
	}

	@Override
	protected String[] getFiltrarNomes() {
		return getGridColunas();
	}

	@Override
	protected String[] getFiltrarCampos() {
		// Filtering and ordering use the raw P.id_processo, not the formatted column shown in the
		// grid.
		return new String[] { "P.id_processo", "P.objeto" };
	}

	@Override
	protected int[] getFiltrarTipo() {
		return null;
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
		// The index of each column here matches the chave[0]..chave[3] positions that remover puts
		// into its SQL.
		return new String[] { "id_processo", "id_modalidade", "id_exercicio",
				"id_orgao" };
	}

	/**
	 * Each chave entry is inserted into the SQL as is, so text keys must already be quoted
	 * literals. Dependent rows are deleted first: lances, negociações and cotações through a
	 * subquery on the process's items, then the proponentes. After that the items' classification
	 * and status flags are cleared. The process and its items stay. The grid is refreshed whatever
	 * the answer, and false is always returned.
	 */
	@Override
	protected boolean remover(String[] chave) {
		String[] opcoes = { "Sim", "Não" };
		// showOptionDialog returns the index of the chosen option, so 0 means "Sim". "Não" or
		// closing the dialog deletes nothing.
		if (JOptionPane.showOptionDialog(this, "Deseja exluir os dados do pregão?",
				"Confirmacao", JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, opcoes, opcoes[0]) == 0) {
			EddyStatement s = null;
			try {
				String sql = "delete from obtanix_pregao_lance lpi  \n"
						+ "where id_processo_item in  (select id_processo_item from \n"
						+ "obtanix_processo_item \n" + "where \n"
						+ "id_processo=" + chave[0] + " and " + "\n"
						+ "id_modalidade=" + chave[1] + " and " + "\n"
						+ "id_exercicio=" + chave[2] + " and " + "\n"
						+ "id_orgao=" + chave[3] + " )";

				s = new EddyStatement(acesso.getEddyConexao(),
						acesso.getSgbd());

				s.executeUpdate(sql);
				System.out.println(sql);

				sql = "delete from obtanix_pregao_negociacao lpn  \n"
						+ "where id_processo_item in  (select id_processo_item from \n"
						+ "obtanix_processo_item \n" + "where \n"
						+ "id_processo=" + chave[0] + " and " + "\n"
						+ "id_modalidade=" + chave[1] + " and " + "\n"
						+ "id_exercicio=" + chave[2] + " and " + "\n"
						+ "id_orgao=" + chave[3] + " )";

				// Each statement runs on a fresh EddyStatement after the previous one is closed.
				// All of them share the acesso connection, whose transaction getTransacao commits.
				s.close();
				s = new EddyStatement(acesso.getEddyConexao(), acesso.getSgbd());

				s.executeUpdate(sql);
				System.out.println(sql);
				
				
				sql = "delete from obtanix_cotacao lc  \n"
						+ "where id_processo_item in  (select id_processo_item from \n"
						+ "obtanix_processo_item \n" + "where \n"
						+ "id_processo=" + chave[0] + " and " + "\n"
						+ "id_modalidade=" + chave[1] + " and " + "\n"
						+ "id_exercicio=" + chave[2] + " and " + "\n"
						+ "id_orgao=" + chave[3] + " )";

				s.close();
				s = new EddyStatement(acesso.getEddyConexao(), acesso.getSgbd());

				s.executeUpdate(sql);
				System.out.println(sql);
				
				
				sql = "delete from obtanix_proponente lp  \n"
						+ "where \n"
						+ "id_processo=" + chave[0] + " and " + "\n"
						+ "id_modalidade=" + chave[1] + " and " + "\n"
						+ "id_exercicio=" + chave[2] + " and " + "\n"
						+ "id_orgao=" + chave[3];

				s.close();
				s = new EddyStatement(acesso.getEddyConexao(), acesso.getSgbd());

				s.executeUpdate(sql);
				System.out.println(sql);
				
				
				// Items are reset rather than deleted, so the process can be run again from
				// scratch.
				sql = "update obtanix_processo_item lpi \n"
						+ "set lpi.ja_classificado = null, lpi.pregao_status = null \n"
						+ "where \n" + "id_processo=" + chave[0]
						+ " and id_modalidade=" + chave[1] + " and id_exercicio=" + chave[2]
						+ " and id_orgao=" + chave[3];

				s.close();
				s = new EddyStatement(acesso.getEddyConexao(), acesso.getSgbd());

				s.executeUpdate(sql);
				System.out.println(sql);
				
				
				s.close();
				// The commit runs only after all five statements succeed, so a failure part way
				// through leaves nothing changed.
				getTransacao().commit();
			} catch (Exception e) {
				try {
					// The rollback undoes any deletes already run, and the open statement is
					// closed here because the normal close was skipped.
					getTransacao().rollback();
					if (s != null) {
						s.close();
					}
				} catch (SQLException ex) {
					ex.printStackTrace();
				}
				Util.erro("Falha ao reiniciar o pregão!", e);
			}

		}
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
