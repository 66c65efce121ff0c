/*
 * Working stand-in for the framework library's componente.Callback, which no registry serves.
 * Written from its callers in package obtanix: a "done/closed" notification.
 */
package componente;

public interface Callback {

    void acao();
}
