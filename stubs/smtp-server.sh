#!/usr/bin/env bash
# Stand-in for Gmail's SMTP server: GreenMail on 127.0.0.1, SMTP with AUTH on port 3025 (one account,
# me@example.com with password secret) and POP3 on port 3110 to read what arrived. Run from the project root.
set -e
mvn -B -q dependency:copy -Dartifact=com.icegreen:greenmail-standalone:2.1.8 -DoutputDirectory=target
exec java -Dgreenmail.setup.test.smtp -Dgreenmail.setup.test.pop3 -Dgreenmail.hostname=127.0.0.1 \
    -Dgreenmail.users=me@example.com:secret -Dgreenmail.users.login=email -jar target/greenmail-standalone-2.1.8.jar
