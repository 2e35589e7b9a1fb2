/*
 * Imports saved query definitions into the user's My Queries folder from whatever element is
 * selected in the site view. A document version or document file element has its document
 * downloaded to a temporary file, while a My Queries element takes files from setFiles or from a
 * wizard. Every file goes through importQuery, which parses the queries, asks about name clashes,
 * fills in missing release IDs and planning folder and team titles from the server, and stores
 * each query. The two result lists are reset at the start of run, filled by importQuery, and shown
 * in one summary dialog at the end. selectionChanged must have supplied a structured selection
 * before run is called.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.ee.IQuerySite;
import com.galroto.ee.IgnoredQuery;
import com.galroto.ee.Messages;
import com.galroto.ee.MyQueriesSite;
import com.galroto.ee.ProjectQueriesSite;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.QueryDefinitionDocumentFileSite;
import com.galroto.ee.QueryDefinitionDocumentVersionSite;
import com.galroto.ee.QuerySite;
import com.galroto.ee.QueryXmlHelper;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.UserQuerySite;
import com.galroto.ee.dialogs.ImportQueryResultsDialog;
import com.galroto.ee.dialogs.QueryAlreadyExistsDialog;
import com.galroto.ee.model.PlanningFolder;
import com.galroto.ee.model.Query;
import com.galroto.ee.tracker.core.TrackerClientManager;
import com.galroto.ee.tracker.core.TrackerCorePlugin;
import com.galroto.ee.tracker.core.TrackerSoapClient;
import com.galroto.ee.tracker.core.common.model.Release;
import com.galroto.ee.tracker.core.model.TrackerClientData;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.ee.wizard.ImportQueryWizard;
import com.galroto.teamforge.api.team.TeamDO;

import java.io.File;
import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;
import org.w3c.dom.Document;

/**
 * Imports query definitions into My Queries.
 */
public class ImportQueryDefinitionAction extends ActionDelegate {
	
	/**
	 * Last structured selection passed to selectionChanged, iterated by run; a non-structured
	 * selection leaves the previous value in place.
	 */
	private IStructuredSelection fSelection;
	
	/**
	 * Paths given through setFiles; when non-null, a selected My Queries element imports these
	 * instead of opening the wizard. run never clears them, so later runs reuse the same paths.
	 */
	private String[] files;
	
	/**
	 * Queries stored during the current run, passed to the summary dialog.
	 */
	private List<IQuerySite> importedQueries;
	
	/**
	 * One entry per error string found while parsing files during the current run.
	 */
	private List<IgnoredQuery> ignoredQueries;

	/**
	 * Handles the selected elements in order. An error in any download branch shows an error
	 * dialog and returns at once, so later elements and the summary dialog are skipped.
	 */
	public void run(IAction action) {
		
		// Fresh lists so that the summary dialog only reports this run.
		importedQueries = new ArrayList<IQuerySite>();
		ignoredQueries = new ArrayList<IgnoredQuery>();
		Iterator iter = fSelection.iterator();
		while (iter.hasNext()) {
			Object site = iter.next();
			
			if (site instanceof QueryDefinitionDocumentVersionSite) {
			    try {
			        QueryDefinitionDocumentVersionSite documentVersionSite = (QueryDefinitionDocumentVersionSite) site;
			        MyQueriesSite myQueriesSite = null;
			        ProjectQueriesSite projectQueriesSite = null;
			        // Scans the site's children for the My Queries folder and for the Queries
			        // folder of the project whose ID equals the document's project ID.
			        IGalroToSite[] childSites = documentVersionSite.getSourceForgeSite().getChildren();
			        for (IGalroToSite childSite : childSites) {
			            if (childSite instanceof MyQueriesSite) {
			                myQueriesSite = (MyQueriesSite) childSite;
			            }
			            if (childSite instanceof ProjectSite) {
			                ProjectSite projectSite = (ProjectSite) childSite;
			                if (projectSite.getProjectId().equals(documentVersionSite.getProjectId())) {
			                    IGalroToSite[] projectChildSites = projectSite.getChildren();
			                    for (IGalroToSite projectChild : projectChildSites) {
			                        if (projectChild instanceof ProjectQueriesSite) {
			                            projectQueriesSite = (ProjectQueriesSite) projectChild;
			                            break;
			                        }
			                    }
			                }
			            }
			            // Stops scanning once both folders are found; otherwise the last match of
			            // each kind wins.
			            if (myQueriesSite != null && projectQueriesSite != null) {
			                break;
			            }
			        }
                    // if there is no My Queries folder yet, create one
                    if (myQueriesSite == null) {
                        myQueriesSite = new MyQueriesSite();
                        myQueriesSite.setParent(documentVersionSite.getSourceForgeSite());
                    }	
			        
				    File file = File.createTempFile("queryDefinition", ".tfq");
				    // The temporary file is removed when the JVM exits, not after the import.
				    file.deleteOnExit();

			        
	                SoapClient soapClient = SoapClient.getSoapClient(myQueriesSite.getSourceForgeSite());
                    // This branch downloads the document version that the element holds, while the
                    // file branch below always passes 0 as the version.
                    soapClient.downloadDocument(documentVersionSite.getDocument().getId(), 
                            file, documentVersionSite.getDocument().getVersion(), new NullProgressMonitor());

                    // importQuery reports its own errors, so the catch below only sees failures
                    // from the folder lookup, the temp file or the download.
                    importQuery(file, myQueriesSite);

                    GalroToSiteView view = GalroToSiteView.getView();
                    if (view != null) {
                        myQueriesSite.refresh();
                        view.refresh(myQueriesSite);
                        if (projectQueriesSite != null) {
                            projectQueriesSite.refresh();
                            view.refresh(projectQueriesSite);
                        }                        
                    }
			    } catch (Exception e) {
			        Activator.handleError(e);
			        MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.ImportQueryDefinitionDialog_0, e.getMessage());
			        return;
			    }

			} else if (site instanceof QueryDefinitionDocumentFileSite) {
                try {
                    QueryDefinitionDocumentFileSite documentFileSite = (QueryDefinitionDocumentFileSite) site;
                    MyQueriesSite myQueriesSite = null;
                    ProjectQueriesSite projectQueriesSite = null;
                    IGalroToSite[] childSites = documentFileSite.getSourceForgeSite().getChildren();
                    for (IGalroToSite childSite : childSites) {
                        if (childSite instanceof MyQueriesSite) {
                            myQueriesSite = (MyQueriesSite) childSite;
                        }
                        if (childSite instanceof ProjectSite) {
                            ProjectSite projectSite = (ProjectSite) childSite;
                            if (projectSite.getProjectId().equals(documentFileSite.getProjectId())) {
                                IGalroToSite[] projectChildSites = projectSite.getChildren();
                                for (IGalroToSite projectChild : projectChildSites) {
                                    if (projectChild instanceof ProjectQueriesSite) {
                                        projectQueriesSite = (ProjectQueriesSite) projectChild;
                                        break;
                                    }
                                }
                            }
                        }
                        if (myQueriesSite != null && projectQueriesSite != null) {
                            break;
                        }
                    }
                    // if there is no My Queries folder yet, create one
                    if (myQueriesSite == null) {
                        myQueriesSite = new MyQueriesSite();
                        myQueriesSite.setParent(documentFileSite.getSourceForgeSite());
                    }
                    
                    File file = File.createTempFile("queryDefinition", ".tfq");
                    file.deleteOnExit();

                    
                    SoapClient soapClient = SoapClient.getSoapClient(myQueriesSite.getSourceForgeSite());
                    soapClient.downloadDocument(documentFileSite.getDocument().getId(), 
                            file, 0, new NullProgressMonitor());

                    importQuery(file, myQueriesSite);

                    GalroToSiteView view = GalroToSiteView.getView();
                    if (view != null) {
                        myQueriesSite.refresh();
                        view.refresh(myQueriesSite);
                        if (projectQueriesSite != null) {
                            projectQueriesSite.refresh();
                            view.refresh(projectQueriesSite);
                        }                        
                    }
                } catch (Exception e) {
                    Activator.handleError(e);
                    MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.ImportQueryDefinitionDialog_0, e.getMessage());
                    return;
                }
			} else if (site instanceof MyQueriesSite) {
				// import query files into My Queries
				MyQueriesSite myQueriesSite = (MyQueriesSite) site;
				// Filled either from the setFiles paths or with the single file chosen through the
				// wizard.
				File[] selectedFiles = null;
				// files have been supplied through setFiles
				if (files != null) {
					selectedFiles = new File[files.length];
					for (int i = 0; i < files.length; i++) {
						selectedFiles[i] = new File(files[i]);
					}
				} else {
					// no files were supplied so browse for a file or document
					ImportQueryWizard wizard = new ImportQueryWizard(
							(SourceForgeSite)myQueriesSite.getSourceForgeSite());
					WizardDialog wizardDialog = new ClosableWizardDialog(Display.getDefault().getActiveShell(),
							wizard);
					// Cancelling returns before the summary dialog, even if earlier selected
					// elements already imported queries.
					if (wizardDialog.open() == WizardDialog.CANCEL) {
						// canceled
						return;
					}
					selectedFiles = new File[1];
					File file = null;
					file = wizard.getFile();
					// The wizard yields either a local file or a repository document; a null file
					// means a document was chosen and must be downloaded.
					if (file == null) {
						// user selected a document so retrieve it
		                try {
						    QueryDefinitionDocumentFileSite documentFileSite = wizard.getDocument();
						    file = File.createTempFile("queryDefinition", ".tfq");
						    file.deleteOnExit();

						    
			                SoapClient soapClient = SoapClient.getSoapClient(myQueriesSite.getSourceForgeSite());
			                soapClient.downloadDocument(documentFileSite.getDocument().getId(), 
			                        file, 0, new NullProgressMonitor());
		                } catch (Exception e) {
		                    Activator.handleError(e);
		                    MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.ImportQueryDefinitionDialog_0, e.getMessage());
		                    return;
		                }
					}
					selectedFiles[0] = file;
				}
				
				// Each file is imported into the same folder, and results from all files
				// accumulate in the shared lists.
				for (File file : selectedFiles) {
					importQuery(file, myQueriesSite);
				}
				GalroToSiteView view = GalroToSiteView.getView();
				if (view != null) {
					myQueriesSite.refresh();
					view.refresh(myQueriesSite);
				}
				// Only the first My Queries element in the selection is handled; any elements
				// after it are not visited.
				break;
			}
		}
		// The summary dialog opens only when at least one query was stored or ignored.
		if (importedQueries.size() > 0 || ignoredQueries.size() > 0) {
			ImportQueryResultsDialog dialog = new ImportQueryResultsDialog(
					Display.getDefault().getActiveShell(), importedQueries,
					ignoredQueries);
			dialog.open();
		}
	}

	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			// Non-structured selections are ignored, keeping the last structured one.
			fSelection = (IStructuredSelection) sel;
		}
	}

	/**
	 * Set the query files.
	 * 
	 * @param files
	 *            the files to import
	 */
	public void setFiles(String[] files) {
		// Keeps the array as given; it is read on each later run until replaced.
		this.files = files;
	}

	/**
	 * Import the queries from the specified file.
	 */
	private void importQuery(File file, final MyQueriesSite myQueriesSite) {
		// Parses one file and stores each query it contains in the given folder, adding results to
		// importedQueries and ignoredQueries. Any exception shows an error dialog and ends this
		// file; queries stored before the failure stay stored.
		try {
			// The existing queries are read once before the loop, so a query stored earlier from
			// the same file is not seen by the clash check.
			UserQuerySite[] existingUserQueries = myQueriesSite
					.getSourceForgeSite().getAllQueries();

			Document document = QueryXmlHelper.createDocument(file);
			// The returned list mixes String entries, which are recorded as ignored with that
			// text, and QuerySite entries, which are imported.
			List<Object> queryList = QueryXmlHelper.getQueries(document,
					(SourceForgeSite) myQueriesSite.getSourceForgeSite());
			SoapClient soapClient = SoapClient
					.getSoapClient((SourceForgeSite) myQueriesSite.getSourceForgeSite());

			for (final Object object : queryList) {
				if (object instanceof String) {
					String error = (String) object;
					IgnoredQuery ignoredQuery = new IgnoredQuery(error);
					ignoredQueries.add(ignoredQuery);
				} else if (object instanceof QuerySite) {
					QuerySite querySite = (QuerySite) object;
					// On a clash with the same name, project and tracker, Cancel abandons the rest
					// of this file; Replace keeps the name, and any other choice renames the query
					// to the name entered in the dialog.
					if (queryAlreadyExists(querySite, existingUserQueries)) {
						QueryAlreadyExistsDialog dialog = new QueryAlreadyExistsDialog(
								Display.getDefault().getActiveShell(), querySite
										.getText());
						if (dialog.open() == QueryAlreadyExistsDialog.CANCEL) {
							return;
						}
						if (!dialog.isReplace()) {
							querySite.setText(dialog.getQueryName());
						}
					}
					// The server is contacted only when a release title lacks its ID or a planning
					// folder ID lacks its title; the team title filled in below is looked up only
					// when one of these three cases holds.
					if ((querySite.getQuery().getReportedInReleaseText() != null && querySite
							.getQuery().getReportedInReleaseId() == null)
							|| (querySite.getQuery().getResolvedInReleaseText() != null && querySite
									.getQuery().getResolvedInReleaseId() == null)
							|| (querySite.getQuery().getPlanningFolderId() != null && querySite
									.getQuery().getPlanningFolderText() == null)) {

						// showWhile runs the task synchronously on the display thread with a busy
						// cursor, so the query is complete before storeQuery.
						BusyIndicator.showWhile(Display.getDefault(),
								new Runnable() {
									public void run() {
										// With no tracker client or data, releases stay null and
										// both release IDs are left unset.
										TrackerClientData clientData = getClientData((SourceForgeSite)myQueriesSite
												.getSourceForgeSite());
										Set<Release> releases = null;
										if (clientData != null) {
											releases = clientData
													.getProjectReleases(querySite
															.getQuery()
															.getProjectId());
										}
										if (releases != null) {
											if (querySite.getQuery()
													.getReportedInReleaseText() != null
													&& querySite.getQuery()
															.getReportedInReleaseId() == null) {
												// The title may name several releases; getReleaseId
												// turns them into an ID list, possibly empty when
												// none match.
												String reportedInReleaseId = getReleaseId(
														querySite.getQuery()
																.getReportedInReleaseText(),
														releases);
												querySite.getQuery()
														.setReportedInReleaseId(
																reportedInReleaseId);
											}
											if (querySite.getQuery()
													.getResolvedInReleaseText() != null
													&& querySite.getQuery()
															.getResolvedInReleaseId() == null) {
												String resolvedInReleaseId = getReleaseId(
														querySite.getQuery()
																.getResolvedInReleaseText(),
														releases);
												querySite.getQuery()
														.setResolvedInReleaseId(
																resolvedInReleaseId);
											}
										}
										if (querySite.getQuery()
												.getPlanningFolderId() != null
												&& querySite.getQuery()
														.getPlanningFolderText() == null) {
											// A RemoteException leaves the planning folder title
											// null; the query is still stored.
											try {
												PlanningFolder planningFolder = soapClient
														.getPlanningFolder(querySite
																.getQuery()
																.getPlanningFolderId());
												if (planningFolder != null) {
													querySite
															.getQuery()
															.setPlanningFolderText(
																	planningFolder
																			.getTitle());
												}
											} catch (RemoteException e) {
												// ignore
											}
										}
										if (querySite.getQuery().getTeamId() != null
												&& querySite.getQuery()
														.getTeamText() == null) {
											// The team title is fetched through the connection's
											// team client, and a failed call is ignored like the
											// planning folder lookup.
											try {
												TeamDO teamDO = soapClient
														.getConnection()
														.getTeamClient()
														.getTeamData(
																querySite
																		.getQuery()
																		.getTeamId());
												if (teamDO != null) {
													querySite.getQuery()
															.setTeamText(
																	teamDO
																			.getTitle());
												}
											} catch (RemoteException e) {
												// ignore
											}
										}
									}
								});
					}
					// Stored whether or not the lookups above succeeded.
					QuerySite.storeQuery(querySite, myQueriesSite);
					importedQueries.add(querySite);
				}
			}
		} catch (Exception e) {
			Activator.handleError(e);
			MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.ImportQueryDefinitionDialog_0, e.getMessage());
			return;
		}
	}
	
	private TrackerSoapClient getTrackerClient(SourceForgeSite sourceForgeSite) {
		// A TaskRepository for the tracker connector kind and this site's URL is built to ask the
		// client manager for a client; a MalformedURLException from that call yields null.
		TrackerClientManager clientManager = TrackerCorePlugin.getDefault()
			.getRepositoryConnector().getClientManager();
		TaskRepository taskRepository = new TaskRepository(
				"galroto.tracker", sourceForgeSite.getSiteUrl()); //$NON-NLS-1$
		TrackerSoapClient client = null;
		try {
			client = clientManager.getClient(taskRepository);
		} catch (MalformedURLException e) {
				// ignore
		}
		return client;
	}

	/**
	 * Retrieves the tracker meta data from the client.
	 */
	private TrackerClientData getClientData(SourceForgeSite sourceForgeSite) {
		// A null client gives null data, which the caller treats as no releases.
		TrackerSoapClient client = getTrackerClient(sourceForgeSite);
		TrackerClientData clientData = client == null ? null : client
				.getRepositoryData();
		return clientData;
	}
	
	/**
	 * For each value that Query.getValues extracts from the title, the first release with an equal
	 * title adds its ID, with IDs joined by "_%"; values without a match are skipped. For example,
	 * values R1 and R2 matching releases with IDs rel1001 and rel1002 give "rel1001_%rel1002", and
	 * no matches give an empty string.
	 */
	private String getReleaseId(String releaseTitle, Set<Release> releases) {
		StringBuffer releaseId = new StringBuffer();

		// handle the case where we have multiple releases
		String[] values = Query.getValues(releaseTitle);
		for (String value : values) {
			for (Release release : releases) {
				if (release.getTitle().equals(value)) {
					if (releaseId.length() > 0) {
						releaseId.append("_%");
					}
					releaseId.append(release.getReleaseId());
					break;
				}
			}
		}
		return releaseId.toString();
	}
	
	private boolean queryAlreadyExists(QuerySite checkQuery, UserQuerySite[] existingQueries) {
		// A query is identified by its name, project ID and tracker ID concatenated into one
		// string.
		String checkId = checkQuery.getText() + checkQuery.getQuery().getProjectId() + checkQuery.getQuery().getTrackerId();
		// Returns true at the first existing query whose string is equal; an empty array gives
		// false.
		for (UserQuerySite querySite : existingQueries) {
			String id = querySite.getText() + querySite.getQuery().getProjectId() + querySite.getQuery().getTrackerId();
			if (checkId.equals(id)) {
				return true;
			}
		}
		return false;
	}
}
