package obtanix;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Session-wide state: the organ, the fiscal year, the user, the stock and the settings by
 * index. Principal fills it from the settings file at the start.
 */
public class Global {

    public static class Orgao {

        public static String id;
    }

    public static class Usuario {

        public static String nome;
    }

    public static int exercicio;
    public static int id_estoque;
    /** The preselected process, or null to work from the screens' own search. */
    public static DlgBuscaProcesso.Processo processo;
    /**
     * Settings are read by index 0 to 19; any other index throws.
     */
    public static String[] configuracao = new String[20];
    public static String rodape;

    public static String getRodape() {
        return rodape;
    }

    /** Today as dd/MM/yyyy. */
    public static String getDate() {
        // A new formatter on each call, because SimpleDateFormat must not be shared between
        // threads.
        return new SimpleDateFormat("dd/MM/yyyy").format(new Date());
    }
}
