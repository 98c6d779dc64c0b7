// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Every registered command, and the dispatch of a typed line: the root command by name or
 * alias, then sub-commands word by word, then the variant (the command or one of its usage
 * variants) whose required arguments fit the words left; a greedy last argument takes the rest
 * of the line. Each step checks the sender's permission.
 */
public class CommandManager {

    private static final CommandManager INSTANCE = new CommandManager();

    private final Map<String, AbstractCommand> commands = Collections.synchronizedMap(new LinkedHashMap<>());

    public static CommandManager get() {
        return INSTANCE;
    }

    /** Root commands by name. */
    public Map<String, AbstractCommand> getCommandRegistration() {
        synchronized (commands) {
            return Map.copyOf(commands);
        }
    }

    /** The root command with that name or alias, or {@code null}. */
    public AbstractCommand getCommand(String nameOrAlias) {
        synchronized (commands) {
            for (AbstractCommand c : commands.values()) {
                if (c.matches(nameOrAlias)) {
                    return c;
                }
            }
        }
        return null;
    }

    void register(AbstractCommand command) {
        commands.put(command.getName(), command);
    }

    void unregister(AbstractCommand command) {
        commands.remove(command.getName(), command);
    }

    /** Host use: forget every command (server stop). */
    public void clear() {
        commands.clear();
    }

    /** Runs a typed line ({@code /name args}, the slash optional) as the sender. */
    public CompletableFuture<Void> handleCommand(CommandSender sender, String line) {
        String input = line.strip();
        if (input.startsWith("/")) {
            input = input.substring(1);
        }
        List<int[]> words = words(input);
        if (words.isEmpty()) {
            return done();
        }
        String rootName = word(input, words.get(0));
        AbstractCommand command = getCommand(rootName);
        if (command == null) {
            sender.sendMessage(Message.raw("Unknown command: /" + rootName.toLowerCase(Locale.ROOT)));
            return done();
        }
        if (!command.hasPermission(sender)) {
            return denied(sender, command);
        }
        int next = 1;
        while (next < words.size()) {
            AbstractCommand sub = null;
            for (AbstractCommand c : command.getSubCommands()) {
                if (c.matches(word(input, words.get(next)))) {
                    sub = c;
                    break;
                }
            }
            if (sub == null) {
                break;
            }
            if (!sub.hasPermission(sender)) {
                return denied(sender, sub);
            }
            command = sub;
            next++;
        }
        int left = words.size() - next;
        AbstractCommand chosen = null;
        List<AbstractCommand> candidates = new ArrayList<>();
        candidates.add(command);
        candidates.addAll(command.getUsageVariants());
        for (AbstractCommand c : candidates) {
            if (fits(c, left)) {
                chosen = c;
                break;
            }
        }
        if (chosen == null) {
            StringBuilder usage = new StringBuilder("Wrong number of arguments. Usage:");
            for (AbstractCommand c : candidates) {
                usage.append(' ').append(c.getUsage());
            }
            for (AbstractCommand c : command.getSubCommands()) {
                usage.append(' ').append(c.getUsage());
            }
            sender.sendMessage(Message.raw(usage.toString()));
            return done();
        }
        if (!chosen.hasPermission(sender)) {
            return denied(sender, chosen);
        }
        Map<RequiredArg<?>, Object> values = new LinkedHashMap<>();
        List<RequiredArg<?>> args = chosen.getRequiredArgs();
        for (int i = 0; i < args.size(); i++) {
            RequiredArg<?> arg = args.get(i);
            int[] w = words.get(next + i);
            String text = arg.getArgumentType().isGreedy() && i == args.size() - 1
                    ? input.substring(w[0]) : word(input, w);
            ParseResult result = new ParseResult();
            Object value = arg.getArgumentType().parse(text, result);
            if (result.failed()) {
                sender.sendMessage(Message.raw(result.getFailure()));
                return done();
            }
            values.put(arg, value);
        }
        return chosen.run(new CommandContext(sender, input, values));
    }

    private static boolean fits(AbstractCommand c, int left) {
        List<RequiredArg<?>> args = c.getRequiredArgs();
        int n = args.size();
        boolean greedy = n > 0 && args.get(n - 1).getArgumentType().isGreedy();
        if (greedy || c.allowsExtraArguments()) {
            return left >= n;
        }
        return left == n;
    }

    private static CompletableFuture<Void> denied(CommandSender sender, AbstractCommand command) {
        sender.sendMessage(Message.raw("You do not have permission to use /" + command.getFullName() + "."));
        return done();
    }

    private static CompletableFuture<Void> done() {
        return CompletableFuture.completedFuture(null);
    }

    /** Start/end offsets of the whitespace-separated words. */
    private static List<int[]> words(String s) {
        List<int[]> out = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            int start = i;
            while (i < s.length() && !Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            if (i > start) {
                out.add(new int[] {start, i});
            }
        }
        return out;
    }

    private static String word(String s, int[] w) {
        return s.substring(w[0], w[1]);
    }
}
