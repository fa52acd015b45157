// Stand-in for the server API's simple command: it runs with the words after its label.
package io.papermc.paper.command.brigadier;

import java.util.Collection;

public interface BasicCommand {
    void execute(CommandSourceStack source, String[] args);

    Collection<String> suggest(CommandSourceStack source, String[] args);
}
