package com.renrelor.agent.commands;

import com.renrelor.agent.IRPMService;

import java.util.Map;

/**
 * A command that the renrelor agent can handle.
 *
 */
public interface Command {
  /**
   * The command's name.
   * 
   * @return the command's name
   */
  public String getName();
  
  /**
   * Execute the command.
   * 
   * @param service
   *          renrelor agent service
   * @param arguments
   *          the command's arguments
   */
  public Map process(IRPMService service, Map arguments) throws CommandException;
}
