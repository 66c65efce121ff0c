#!/bin/bash
# Prepara o Firebird 3 e o banco de exemplo do Obtanix (executar como root).
#   db/iniciar.sh         instala/inicia o servidor e cria o banco se ele não existir
#   db/iniciar.sh --novo  apaga o banco e o cria de novo (usado pelo CI)
# Banco: /var/lib/firebird/3.0/data/obtanix.fdb, usuário SYSDBA, senha masterkey.
set -euo pipefail

DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
BANCO=/var/lib/firebird/3.0/data/obtanix.fdb
SENHA=masterkey
RUN_DIR=/run/firebird3.0
SEC_DB=/var/lib/firebird/3.0/system/security3.fdb
ARQ_SENHA=/etc/firebird/3.0/SYSDBA.password

NOVO=0
case "${1:-}" in
    --novo) NOVO=1 ;;
    "") ;;
    *) echo "uso: $0 [--novo]" >&2; exit 2 ;;
esac

if [ "$(id -u)" != 0 ]; then
    echo "execute como root" >&2
    exit 1
fi

# 1. Pacotes
if ! dpkg -s firebird3.0-server >/dev/null 2>&1 || ! command -v isql-fb >/dev/null 2>&1; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get update
    apt-get install -y --no-install-recommends firebird3.0-server firebird3.0-utils
fi

porta_aberta() {
    (exec 3<>/dev/tcp/127.0.0.1/3050) 2>/dev/null
}

servidor_rodando() { # a porta responde (um processo morto que ainda aparece em /proc não conta)
    porta_aberta
}

isql_servidor() { # isql_servidor SENHA [argumentos...]
    local senha="$1"; shift
    isql-fb -q -user SYSDBA -password "$senha" "$@"
}

senha_ok() {
    fbsvcmgr localhost:service_mgr -user SYSDBA -password "$1" info_server_version >/dev/null 2>&1
}

# 2. Senha do SYSDBA pelo acesso embutido (só com o servidor parado, que abre o
#    security3.fdb com exclusividade); roda como o usuário firebird para que os
#    arquivos de lock fiquem com o dono certo.
mkdir -p "$RUN_DIR"
chown firebird:firebird "$RUN_DIR"
chmod 0770 "$RUN_DIR"

if ! servidor_rodando; then
    echo "create or alter user SYSDBA password '$SENHA';" \
        | runuser -u firebird -- isql-fb -q -user SYSDBA "$SEC_DB"

    # 3. Inicia o servidor (fbguard mantém o processo firebird rodando)
    runuser -u firebird -- /usr/sbin/fbguard -daemon -forever -pidfile "$RUN_DIR/firebird.pid"
fi

for _ in $(seq 1 60); do
    porta_aberta && break
    sleep 1
done
if ! porta_aberta; then
    echo "o Firebird não respondeu na porta 3050" >&2
    exit 1
fi

# Servidor já estava rodando: acerta a senha pela rede, com a senha que o Debian gravou.
if ! senha_ok "$SENHA"; then
    ANTIGA=""
    if [ -f "$ARQ_SENHA" ]; then
        ANTIGA="$(. "$ARQ_SENHA"; echo "${ISC_PASSWORD:-}")"
    fi
    fbsvcmgr localhost:service_mgr -user SYSDBA -password "$ANTIGA" \
        action_modify_user sec_username SYSDBA sec_password "$SENHA"
    if ! senha_ok "$SENHA"; then
        echo "não foi possível definir a senha do SYSDBA" >&2
        exit 1
    fi
fi
if [ -f "$ARQ_SENHA" ]; then
    sed -i "s/^ *ISC_PASSWORD=.*/ISC_PASSWORD=\"$SENHA\"/" "$ARQ_SENHA"
fi

# 4. Banco
if [ "$NOVO" = 1 ] && [ -e "$BANCO" ]; then
    # desconecta quem estiver usando o banco (modo monousuário) e o apaga
    gfix -user SYSDBA -password "$SENHA" -shut single -force 0 "localhost:$BANCO" || true
    echo "drop database;" | isql_servidor "$SENHA" "localhost:$BANCO" || rm -f "$BANCO"
fi

if [ ! -e "$BANCO" ]; then
    echo "create database 'localhost:$BANCO' user 'SYSDBA' password '$SENHA' page_size 16384 default character set UTF8;" \
        | isql-fb -q
    if ! isql_servidor "$SENHA" -ch UTF8 -bail -i "$DIR/schema.sql" "localhost:$BANCO" \
       || ! isql_servidor "$SENHA" -ch UTF8 -bail -i "$DIR/exemplo.sql" "localhost:$BANCO"; then
        echo "drop database;" | isql_servidor "$SENHA" "localhost:$BANCO" || true
        echo "falha ao criar o banco $BANCO" >&2
        exit 1
    fi
    echo "banco criado: $BANCO"
else
    echo "banco já existe: $BANCO"
fi
